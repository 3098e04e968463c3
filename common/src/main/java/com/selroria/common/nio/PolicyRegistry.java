package com.selroria.common.nio;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Entries (decoders, filters, validators, handlers) kept per message policy,
 * in the order they were registered.
 */
public final class PolicyRegistry<T> {
    /**
     * A policy's list is created on its first registration.
     */
    private final Map<MessagePolicy, List<T>> entries = new EnumMap<MessagePolicy, List<T>>(MessagePolicy.class);

    private final Function<T, MessagePolicy> policyOf;

    /**
     * @param policyOf gives the policy an entry registers under
     */
    public PolicyRegistry(Function<T, MessagePolicy> policyOf) {
        this.policyOf = policyOf;
    }

    /**
     * Registers the entry under its own policy.
     */
    public void register(T entry) {
        this.register(this.policyOf.apply(entry), entry);
    }

    /**
     * Duplicates are kept, so an entry registered twice is returned twice.
     */
    public synchronized void register(MessagePolicy policy, T entry) {
        List<T> list = this.entries.get(policy);
        if (list == null) {
            list = new ArrayList<T>();
            this.entries.put(policy, list);
        }
        list.add(entry);
    }

    /**
     * @return true if the entry was registered under the policy
     */
    public synchronized boolean unregister(MessagePolicy policy, T entry) {
        final List<T> list = this.entries.get(policy);
        // remove drops only the first equal occurrence.
        return list != null && list.remove(entry);
    }

    /**
     * @return a copy of the entries registered under the policy
     */
    public synchronized List<T> get(MessagePolicy policy) {
        final List<T> list = this.entries.get(policy);
        // Never null. The copy lets callers iterate while others register, and changes to it do
        // not reach the registry.
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }
}
