package com.selroria.common.dht.supernode;

import com.selroria.common.dht.owplus.OwPlusHost;

import ow.a.l;

/**
 * Removes one handler from a host, undoing the registration made by UPnPPortMapper.setHost.
 */
class CallbackTask implements Runnable {
    final UPnPPortMapper mapper;
    private final OwPlusHost host;
    private final l handler;

    CallbackTask(UPnPPortMapper mapper, OwPlusHost host, l handler) {
        this.mapper = mapper;
        this.host = host;
        this.handler = handler;
    }

    public void run() {
        host.removeHandler(this.handler);
    }
}
