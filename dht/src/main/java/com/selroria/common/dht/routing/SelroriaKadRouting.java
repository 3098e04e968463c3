/*
 * Routing factory named SelroriaKad. Each call to oF returns a new ow.routing.b.a configuration
 * set with aK(32), aL(2) and c(300000L).
 */
package com.selroria.common.dht.routing;

public class SelroriaKadRouting extends ow.routing.b.d {
    private static final String NAME = "SelroriaKad";

    @Override
    public String getName() {
        return NAME;
    };

    @Override
    public ow.routing.c oF() {
        final ow.routing.b.a config = new ow.routing.b.a();
        config.aK(32);
        config.aL(2);
        config.c(300000L);

        return config;
    }
}
