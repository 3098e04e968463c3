/*
 * Orders host strings by their HostRegistry stats in ascending order: hosts with no entry come
 * first, then a lower count, then an older last-update time.
 */
package com.selroria.common.dht.supernode;

import java.util.Comparator;

class HostStatComparator implements Comparator {
    public int compare(String h1, String h2) {
        HostStat stat1 = (HostStat) HostRegistry.hosts.get(h1);
        HostStat stat2 = (HostStat) HostRegistry.hosts.get(h2);

        if (stat1 == null && stat2 == null) {
            return 0;
        }
        if (stat1 == null) {
            return -1;
        }
        if (stat2 == null) {
            return 1;
        }

        // Count decides first: a host recorded once sorts before one recorded three times,
        // whatever their timestamps.
        if (stat1.getCount() != stat2.getCount()) {
            return stat1.getCount() < stat2.getCount() ? -1 : 1;
        }
        if (stat1.getLastUpdated() < stat2.getLastUpdated()) {
            return -1;
        }
        if (stat1.getLastUpdated() > stat2.getLastUpdated()) {
            return 1;
        }

        return 0;
    }

    /**
     * Entry point for the raw Comparator interface; it casts both arguments, so a non-String
     * element throws ClassCastException.
     */
    public int compare(Object o1, Object o2) {
        return compare((String) o1, (String) o2);
    }
}
