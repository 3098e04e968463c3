package com.selroria.common.dht.supernode;

import com.selroria.common.dht.owplus.OwPlusHost;

import ow.a.l;

/**
 * Removes one handler from a host, undoing the registration made by UPnPPortMapper.setHost.
 */
class CallbackTask implements Runnable {
    final UPnPPortMapper node;
    private final OwPlusHost host;
    private final l handler;

    CallbackTask(UPnPPortMapper node, OwPlusHost host, l handler) {
        this.node = node;
        this.host = host;
        this.handler = handler;
    }

    public void run() {
        host.removeHandler(this.handler);
    }
}
