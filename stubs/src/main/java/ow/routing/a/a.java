// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing.a;

import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.owplus.RpcClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ow.routing.a_2;
import ow.routing.b_2;
import ow.routing.c;
import ow.routing.e;

/**
 * The iterative routing style: the looking-up node itself asks node after node for ones closer
 * to the target.
 */
public class a implements e {
    private static final String NAME = "Iterative";

    private ExecutorService executor;

    public String getName() {
        return NAME;
    }

    public a_2 I() {
        return new a_2();
    }

    public b_2 a(a_2 config, ow.a.j transport, RpcClient client, ow.routing.g algorithm, c algorithmConfig,
            IDHTPeerAddress self) {
        return new m(config, transport, client, du(), algorithm, algorithmConfig, self);
    }

    /**
     * @return the executor, shared by the provider's routing services, that asks nodes in parallel
     */
    protected synchronized ExecutorService du() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "iterative-routing");
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }
}
