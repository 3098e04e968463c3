package com.selroria.common.dht.store.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/** D5: the in-memory providers, found by name, hand out working single- and multi-value directories. */
public class MapFactoryTest {

    @Test
    public void inMemoryProvidersWorkAsDirectories() throws Exception {
        for (String name : new String[] {"SelroriaVolatileMap", "PersistentMap"}) {
            ow.b.c provider = ow.b.b.a(name);
            assertEquals(name, provider.getName());

            ow.b.a single = provider.a(String.class, String.class, "", "values");
            single.put("key", "one");
            single.put("key", "two");
            assertEquals("two", single.get("key"));
            single.remove("key");
            assertNull(single.get("key"));

            ow.b.d multi = provider.b(String.class, String.class, "", "values");
            multi.put("key", "one");
            multi.put("key", "two");
            assertEquals(new HashSet<String>(Arrays.asList("one", "two")), multi.j("key"));
            multi.a("key", "one");
            assertEquals(Collections.singleton("two"), multi.j("key"));
            multi.remove("key");
            assertNull(multi.j("key"));
        }
    }
}
