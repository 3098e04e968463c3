/*
 * Iterative routing node with no behaviour of its own; it passes the routing parameters,
 * transport, RPC client, executor, base routing settings and local address straight to its
 * superclass.
 */
package com.selroria.common.dht.routing;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.owplus.RpcClient;

import java.util.concurrent.ExecutorService;

import ow.a.j;
import ow.routing.a.m;
import ow.routing.a_2;

public class SelroriaIterativeNode extends m {

    public SelroriaIterativeNode(final a_2 rp, final j transport,
        final RpcClient rpcClient, final ExecutorService exec, final ow.routing.g baseRp,
        final ow.routing.c baseSc, final IDHTPeerAddress self) {
        super(rp, transport, rpcClient, exec, baseRp, baseSc, self);
    }

}
