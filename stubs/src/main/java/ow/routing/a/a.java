// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.routing.a;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ow.routing.a_2;
import ow.routing.e;

/**
 * The iterative routing style: the looking-up node itself asks node after node for ones closer
 * to the target.
 */
public abstract class a implements e {
    private ExecutorService executor;

    public a_2 I() {
        return new a_2();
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
