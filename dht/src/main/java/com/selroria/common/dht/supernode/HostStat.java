/*
 * Counts how often a host was recorded and when it was last recorded; the constructor's touch
 * makes a new entry start at count 1.
 */
package com.selroria.common.dht.supernode;

final class HostStat {
    private volatile int count = 0;
    private volatile long lastUpdated;

    HostStat() {
        touch();
    }

    public int getCount() {
        return count;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    final void touch() {
        count++;
        lastUpdated = System.currentTimeMillis();
    }
}
