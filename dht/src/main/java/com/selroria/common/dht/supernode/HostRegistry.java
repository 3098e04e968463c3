/*
 * Keeps a process-wide HashMap from host string to HostStat, adding an entry on the first
 * recordHost call and touching it on each later one, and hands out the comparator that reads this
 * same map to order hosts.
 */
package com.selroria.common.dht.supernode;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class HostRegistry {
    static final Map hosts = new HashMap();
    private static final Comparator comparator = new HostStatComparator();

    public static Comparator getComparator() {
        return comparator;
    }

    public static void recordHost(String address) {
        HostStat stat = (HostStat) hosts.get(address);
        if (stat == null) {
            hosts.put(address, new HostStat());
        } else {
            stat.touch();
        }
    }
}
