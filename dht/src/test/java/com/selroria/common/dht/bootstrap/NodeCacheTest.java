package com.selroria.common.dht.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** NodeCache drops an entry once it is unread for its idle time or older than its life time. */
public class NodeCacheTest {

    @Test
    public void entriesLeaveAfterTheirIdleAndLifeTimes() throws Exception {
        // Life time 2 s, idle time 1 s. Reads every 0.6 s keep "read" alive until its age of 2.4 s
        // passes the life time. "unread" has been idle 1.2 s by its first read.
        NodeCache cache = new NodeCache("test", 2, 1);
        cache.put("read", "a");
        cache.put("unread", "b");

        Thread.sleep(600);
        assertEquals("a", cache.get("read"));
        Thread.sleep(600);
        assertNull("idle too long", cache.get("unread"));
        assertEquals("a", cache.get("read"));
        Thread.sleep(600);
        assertEquals("a", cache.get("read"));
        Thread.sleep(600);
        assertNull("lived too long", cache.get("read"));
    }
}
