/*
 * Routing factory registered as SelroriaIterative that adjusts the inherited routing parameters
 * and produces SelroriaIterativeNode instances using the du() executor.
 */
package com.selroria.common.dht.routing;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.owplus.RpcClient;

import ow.a.j;
import ow.routing.a_2;
import ow.routing.b_2;

public class SelroriaIterativeRouting extends ow.routing.a.a {
    private static final String RUNTIME_NAME = "SelroriaIterative";

    @Override
    public String getName() {
        return RUNTIME_NAME;
    }

    @Override
    public a_2 I() {
        // Each call starts from the superclass defaults, then sets w(20000) and installs a
        // SetResultConsolidator so that set-valued sub-results are merged.
        final a_2 rp = super.I();
        rp.w(20000);
        rp.a(new SetResultConsolidator());
        return rp;
    }

    @Override
    public b_2 a(final a_2 rp, final j transport,
        final RpcClient rpcClient, final ow.routing.g baseRp,
        final ow.routing.c baseSc, final IDHTPeerAddress self) {
        return new SelroriaIterativeNode(rp, transport, rpcClient, du(), baseRp, baseSc, self);
    }
}
