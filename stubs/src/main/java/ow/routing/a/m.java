// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing.a;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.owplus.OwPlusNode;
import com.selroria.common.dht.owplus.OwPlusReceiver;
import com.selroria.common.dht.owplus.RpcClient;

import java.util.concurrent.ExecutorService;

import ow.a.i;
import ow.a.l;
import ow.routing.a_2;
import ow.routing.b_2;
import ow.routing.c;
import ow.routing.d;

/**
 * The iterative routing service of one node. It is also the node's messaging end: handlers and
 * sender are those of the messaging endpoint it was given.
 */
public class m implements b_2, OwPlusNode {
    private final a_2 config;

    private final ow.a.j transport;

    private final RpcClient client;

    private final ExecutorService executor;

    private final ow.routing.g algorithm;

    private final c algorithmConfig;

    private final IDHTPeerAddress self;

    public m(a_2 config, ow.a.j transport, RpcClient client, ExecutorService executor, ow.routing.g algorithm,
            c algorithmConfig, IDHTPeerAddress self) {
        this.config = config;
        this.transport = transport;
        this.client = client;
        this.executor = executor;
        this.algorithm = algorithm;
        this.algorithmConfig = algorithmConfig;
        this.self = self;
    }

    public OwPlusNode jz() {
        return this;
    }

    public d jA() {
        throw new UnsupportedOperationException("pending E");
    }

    public IDHTPeerAddress getSelfAddress() {
        return self;
    }

    public void stop() {
        ((OwPlusReceiver) client).stop();
    }

    public i getRoutingService() {
        return client.getSender();
    }

    public void addHandler(l handler) {
        client.addHandler(handler);
    }

    public void removeHandler(l handler) {
        client.removeHandler(handler);
    }
}
