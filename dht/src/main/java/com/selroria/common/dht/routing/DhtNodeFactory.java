/*
 * Assembles a DHT node from a SelroriaDhtConfig and a NodeInfo. It builds a signature from the
 * config and the application ID and version, creates a transport with that signature, gets an RPC
 * client for the node's internal port, builds a router from the config's routing factories, and
 * wraps it all in a SelroriaDhtNode.
 */
package com.selroria.common.dht.routing;

import com.selroria.common.dht.NodeInfo;
import com.selroria.common.dht.owplus.RpcClient;
import com.selroria.common.dht.rpc.SelroriaTcpFactory;

import java.security.NoSuchProviderException;

import ow.routing.b_2;
import ow.routing.j;

public class DhtNodeFactory {

    public static SelroriaDhtConfig createConfig() {
        return new SelroriaDhtConfig();
    }


    public static ow.dht.a createDhtNode(final byte applicationId, final byte applicationVersion,
        final SelroriaDhtConfig cfg, final NodeInfo nodeInfo) throws NoSuchProviderException {
        final byte[] signature =
            ow.a.g.a(ow.routing.h.eF(cfg.sT()), j.eV(cfg.sU()), applicationId,
                applicationVersion);

        // The transport returned here must be a SelroriaTcpFactory, because the next line casts it
        // to pass in the node info.
        final ow.a.j ownnode = ow.a.d.a.b(cfg.sV(), signature);
        ((SelroriaTcpFactory) ownnode).setDhtNode(nodeInfo);

        if (nodeInfo.getInternalAddress() != null) ownnode.au(nodeInfo.getInternalAddress().getHostAddress());

        final RpcClient rpcClient = ownnode.a(ownnode.fJ(), nodeInfo.getInternalPort());

        final ow.routing.g baseRp = j.eU(cfg.sU());
        final ow.routing.c baseSc = baseRp.oF();

        final ow.routing.e dhtf = ow.routing.h.eE(cfg.sT());
        final b_2 router = dhtf.a(dhtf.I(), ownnode, rpcClient, baseRp, baseSc,
            nodeInfo.getLocalPair());

        return new SelroriaDhtNode(cfg, router, baseSc);
    }

}
