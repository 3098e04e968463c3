// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing.a;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.owplus.DHTMessage;
import com.selroria.common.dht.owplus.OwPlusNode;
import com.selroria.common.dht.owplus.OwPlusReceiver;
import com.selroria.common.dht.owplus.RpcClient;
import com.selroria.common.nodeid.UnifiedID;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import ow.a.d_2;
import ow.a.h;
import ow.a.i;
import ow.a.k;
import ow.a.l;
import ow.id.IDAddressPair;
import ow.routing.RoutingResult;
import ow.routing.a_2;
import ow.routing.b_2;
import ow.routing.c;
import ow.routing.d;

/**
 * The iterative routing service of one node. A lookup asks the closest known nodes, a few at a
 * time, for nodes closer to the target, until the closest ones have all answered. It is also the
 * node's messaging end: handlers and sender are those of the messaging endpoint it was given; it
 * answers find-node requests and keeps every node that sends it a message in its routing table.
 */
public class m implements b_2, OwPlusNode {
    /** How many nodes are responsible for a key, and how many a find-node reply names. */
    private static final int K = 20;

    /** How many nodes a lookup asks at once. */
    private static final int ALPHA = 3;

    private final a_2 config;

    private final RpcClient client;

    private final ExecutorService executor;

    private final IDHTPeerAddress self;

    private final d table;

    public m(a_2 config, ow.a.j transport, RpcClient client, ExecutorService executor, ow.routing.g algorithm,
            c algorithmConfig, IDHTPeerAddress self) {
        this.config = config;
        this.client = client;
        this.executor = executor;
        this.self = self;
        this.table = algorithm.a(algorithmConfig, self.getID());
        client.addHandler(this::handle);
    }

    public OwPlusNode jz() {
        return this;
    }

    public d jA() {
        return table;
    }

    public IDHTPeerAddress getSelfAddress() {
        return self;
    }

    public a_2 getConfiguration() {
        return config;
    }

    public RoutingResult join(d_2 contact) throws IOException {
        h reply = getRoutingService().a(new IDAddressPair(null, contact), findNode(null, self.getID()),
                config.getTimeout());
        table.add(reply.fs());
        List<IDHTPeerAddress> nodes = new ArrayList<IDHTPeerAddress>();
        nodes.add(reply.fs());
        for (IDHTPeerAddress node : (IDHTPeerAddress[]) reply.xw()[0]) {
            nodes.add(node);
        }
        return new RoutingResult(nodes.toArray(new IDHTPeerAddress[0]));
    }

    public RoutingResult route(UnifiedID target) throws InterruptedException {
        Map<UnifiedID, IDHTPeerAddress> shortlist = new LinkedHashMap<UnifiedID, IDHTPeerAddress>();
        Set<UnifiedID> asked = new HashSet<UnifiedID>();
        shortlist.put(self.getID(), self);
        asked.add(self.getID());
        for (IDHTPeerAddress peer : table.closest(target, K)) {
            shortlist.put(peer.getID(), peer);
        }
        while (true) {
            List<IDHTPeerAddress> closest = new ArrayList<IDHTPeerAddress>(shortlist.values());
            closest.sort(Comparator.comparing(node -> ow.routing.b.b.distance(node.getID(), target)));
            closest = closest.subList(0, Math.min(K, closest.size()));
            List<IDHTPeerAddress> toAsk = new ArrayList<IDHTPeerAddress>();
            for (IDHTPeerAddress node : closest) {
                if (toAsk.size() < ALPHA && !asked.contains(node.getID())) {
                    toAsk.add(node);
                }
            }
            if (toAsk.isEmpty()) {
                return new RoutingResult(closest.toArray(new IDHTPeerAddress[0]));
            }
            List<Future<h>> replies = new ArrayList<Future<h>>();
            for (IDHTPeerAddress node : toAsk) {
                replies.add(executor.submit(() -> getRoutingService().a(node, findNode((IDAddressPair) node, target),
                        config.getTimeout())));
            }
            for (int n = 0; n < toAsk.size(); n++) {
                IDHTPeerAddress node = toAsk.get(n);
                asked.add(node.getID());
                try {
                    h reply = replies.get(n).get();
                    table.add(reply.fs());
                    for (IDHTPeerAddress found : (IDHTPeerAddress[]) reply.xw()[0]) {
                        if (!asked.contains(found.getID())) {
                            shortlist.putIfAbsent(found.getID(), found);
                        }
                    }
                } catch (ExecutionException e) {
                    table.fail(node);
                    shortlist.remove(node.getID());
                }
            }
        }
    }

    private DHTMessage findNode(IDAddressPair destination, UnifiedID target) {
        return new DHTMessage((IDAddressPair) self, destination, k.FIND_NODE.wt(), new Serializable[] { target });
    }

    /**
     * Keeps the sender in the routing table and answers a find-node request with the known peers
     * closest to its target.
     */
    private h handle(h message) {
        table.add(message.fs());
        if (message.getTag() != k.FIND_NODE.wt()) {
            return null;
        }
        List<IDHTPeerAddress> closest = table.closest((UnifiedID) message.xw()[0], K);
        return new DHTMessage((IDAddressPair) self, message.fs(), k.FIND_NODE_REPLY.wt(),
                new Serializable[] { closest.toArray(new IDHTPeerAddress[0]) });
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
