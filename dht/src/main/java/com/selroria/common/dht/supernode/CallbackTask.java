package com.selroria.common.dht.supernode;

import com.selroria.common.dht.owplus.OwPlusHost;

import ow.a.l;

/**
 * Removes one handler from a host, undoing the registration made by UPnPPortMapper.setHost.
 */
class CallbackTask implements Runnable {
    final UPnPPortMapper node;
    private final OwPlusHost listener;
    private final l event;

    CallbackTask(UPnPPortMapper node, OwPlusHost listener, l event) {
        this.node = node;
        this.listener = listener;
        this.event = event;
    }

    public void run() {
        listener.removeHandler(this.event);
    }
}
