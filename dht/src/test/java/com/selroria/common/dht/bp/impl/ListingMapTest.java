/*
 * Uses the process-wide ListingMap with its time to live cut to one second, so a read at 500 ms
 * still returns the same list and a read at 1100 ms returns nothing. Because the instance is
 * shared, the shortened time to live stays in force for any later code in the same JVM.
 */
package com.selroria.common.dht.bp.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.selroria.common.nodeid.UnifiedID;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The shared listing cache drops listings after their life time (shortened here to 1 s). */
public class ListingMapTest {

    @Test
    public void listingsLeaveAfterTheirLifeTime() throws Exception {
        ListingMap map = ListingMap.sharedInstance();
        map.setTimeToLiveSeconds(1);
        UnifiedID id = UnifiedID.hashOf("owner");
        List listings = Collections.singletonList("listing");

        map.putListings(id, listings);
        Thread.sleep(500);
        assertSame(listings, map.get(id));
        Thread.sleep(600);
        assertNull(map.get(id));
    }
}
