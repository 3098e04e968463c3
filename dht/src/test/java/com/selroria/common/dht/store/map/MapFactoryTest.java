/*
 * Looks up each of two map providers by name and runs the same checks on the single-value and
 * multi-value directories it creates, so both providers are held to one behaviour. Single-value
 * puts replace the value, multi-value puts collect values into a set, and entry iteration lets a
 * value be set in place. Each pass removes every key it put.
 */
package com.selroria.common.dht.store.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

/** The in-memory providers, found by name, hand out working single- and multi-value directories. */
public class MapFactoryTest {

    @Test
    public void inMemoryProvidersWorkAsDirectories() throws Exception {
        for (String name : new String[] {"SelroriaVolatileMap", "PersistentMap"}) {
            ow.b.c provider = ow.b.b.a(name);
            // The provider must report the name it was looked up by.
            assertEquals(name, provider.getName());

            ow.b.a single = provider.a(String.class, String.class, "", "values");
            single.put("key", "one");
            // A second put on the same key replaces the first, so get returns the last value.
            single.put("key", "two");
            assertEquals("two", single.get("key"));
            single.remove("key");
            assertNull(single.get("key"));

            ow.b.d multi = provider.b(String.class, String.class, "", "values");
            multi.put("key", "one");
            multi.put("key", "two");
            // Here the same two puts accumulate, and the key maps to a set holding both values.
            assertEquals(new HashSet<String>(Arrays.asList("one", "two")), multi.j("key"));
            multi.a("key", "one");
            assertEquals(Collections.singleton("two"), multi.j("key"));
            multi.remove("key");
            // After the whole key is removed, the test expects null rather than an empty set.
            assertNull(multi.j("key"));

            // iterated without hasNext, each key's entry comes once; a value set through the
            // entry replaces the entry's own value, under its key
            multi.put("key", "one");
            multi.put("other", "x");
            // The cast ties this part to HashDupDirectory. Iteration order is not assumed: the
            // entry whose key is "key" is picked whichever of the two comes first.
            Iterator it = ((HashDupDirectory) multi).iterator();
            Map.Entry first = (Map.Entry) it.next();
            Map.Entry second = (Map.Entry) it.next();
            (first.getKey().equals("key") ? first : second).setValue("three");
            assertEquals(Collections.singleton("three"), multi.j("key"));
            assertEquals(Collections.singleton("x"), multi.j("other"));
            multi.remove("key");
            multi.remove("other");
        }
    }
}
