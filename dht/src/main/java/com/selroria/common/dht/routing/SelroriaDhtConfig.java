/*
 * Default configuration for Selroria DHT nodes. The package-private constructor sets every default
 * through the inherited setters, and DhtNodeFactory.createConfig gives callers outside the package
 * a way to get one.
 */
package com.selroria.common.dht.routing;

import com.selroria.common.dht.bp.impl.DHTItem;

public class SelroriaDhtConfig extends ow.dht.b {

    private boolean enabled = true;

    SelroriaDhtConfig() {
        // Default settings: uses selroria default
        b(DHTItem.class);
        dl("SelroriaDHT");
        // These two names are the same as the getName values of SelroriaIterativeRouting and
        // SelroriaKadRouting.
        dm("SelroriaIterative");
        dn("SelroriaKad");
        do_("SelroriaTCP");
        bB(24250);
        bC(2);
        bD(24250);
        dp("SelroriaDerbyDB");
        h(com.selroria.common.SelroriaConstants.DHT_WORKING_DIR);
        i(com.selroria.common.SelroriaConstants.DHT_DATA_DIR);
        dr("UTF-8");

        as(false);
        bF(3);
        au(false);
        at(true);
        j(3 * 60 * 1000L);
        bG(0);
        bH(1);
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

}
