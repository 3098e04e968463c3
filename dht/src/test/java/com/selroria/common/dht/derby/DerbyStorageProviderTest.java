/*
 * Installs the DHT database in a temporary Derby home, passes the provider name to ow.b.b.a and
 * keeps the result as provider. The tests store values built as signed DHTItems wrapped in
 * ValueInfo with a time to live. Each test passes a table name to provider and, besides reading
 * back through what it gets, queries selroriaBase.<that name> directly over JDBC to see the stored
 * expiry. The single-value table drops a value after its TTL or on removal, the cursor test walks
 * the stored keys and entries, and the multi-value table keeps both values put under one key.
 */
package com.selroria.common.dht.derby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selroria.common.dht.TestCertificates;
import com.selroria.common.dht.bp.impl.DHTItem;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.storage.StorageException;
import com.selroria.common.storage.manager.StorageFacade;

import java.security.Signature;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ow.dht.ValueInfo;

/** DHT values kept in Derby tables selroriaBase.&lt;name&gt; through the "SelroriaDerbyDB" provider. */
public class DerbyStorageProviderTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestCertificates node;

    private static ow.b.c provider;

    @BeforeClass
    public static void installDatabase() throws Exception {
        StorageFacade.loadDriver(tmp.getRoot().getPath());
        // Install runs once for the class against the Derby home loaded just above; create=true
        // makes Derby create the DB database when it does not exist.
        DhtDatabaseService.install("jdbc:derby:DB;create=true");
        // A node certificate valid for a day, used to sign every value below.
        node = TestCertificates.ca("Selroria Test CA").issue(UnifiedID.hashOf("node"), TestCertificates.DAY);
        provider = ow.b.b.a("SelroriaDerbyDB");
    }

    @Test
    public void singleValueTableKeepsValuesUntilTheyExpire() throws Exception {
        ow.b.a directory = provider.a(UnifiedID.class, ValueInfo.class, "", "singles");
        UnifiedID key = UnifiedID.hashOf("key");
        UnifiedID brief = UnifiedID.hashOf("brief");
        ValueInfo value = value("listing", 60000);

        directory.put(key, value);
        directory.put(brief, value("short-lived", 300));
        assertEquals(value, directory.get(key));
        long expiry = expiryOf("singles", key);
        // With a 60000 ms TTL, the stored expiry is expected to lie between 50 s and 60 s ahead of
        // now, so the column holds an absolute time in milliseconds and not the TTL itself.
        assertTrue(expiry > System.currentTimeMillis() + 50000 && expiry <= System.currentTimeMillis() + 60000);

        // 400 ms is past the 300 ms TTL of brief, so both the read and the row lookup are expected
        // to find nothing.
        Thread.sleep(400);
        assertNull(directory.get(brief));
        assertEquals(-1, expiryOf("singles", brief));

        directory.remove(key);
        assertNull(directory.get(key));
        assertEquals(-1, expiryOf("singles", key));

        // a value bigger than the 3 MB value column is refused, not dropped unnoticed
        assertThrows(StorageException.class, () -> directory.put(key, value("huge", 60000, new byte[4 << 20])));
    }

    @Test
    public void cursorsReadEachRowOnceHoweverOftenHasNextIsAsked() throws Exception {
        ow.b.a directory = provider.a(UnifiedID.class, ValueInfo.class, "", "walked");
        UnifiedID one = UnifiedID.hashOf("one");
        UnifiedID two = UnifiedID.hashOf("two");
        directory.put(one, value("one", 60000));
        directory.put(two, value("two", 60000));

        Set<Object> keys = new HashSet<Object>();
        Iterator ids = directory.eE();
        // Calling hasNext twice per step checks that an extra hasNext does not move the cursor; if
        // it did, a key would be skipped and the set would lack one of the two.
        while (ids.hasNext() && ids.hasNext()) {
            keys.add(ids.next());
        }
        assertEquals(Set.of(one, two), keys);

        keys.clear();
        Iterator entries = directory.iterator();
        // Here next is called without a hasNext before it, so each row has to be fetched on next
        // alone; hasNext after the two rows must then be false.
        keys.add(((Map.Entry) entries.next()).getKey());
        keys.add(((Map.Entry) entries.next()).getKey());
        assertFalse(entries.hasNext());
        assertEquals(Set.of(one, two), keys);
    }

    @Test
    public void multiValueTableKeepsSeveralValuesPerKey() throws Exception {
        ow.b.d directory = provider.b(UnifiedID.class, ValueInfo.class, "", "multis");
        UnifiedID key = UnifiedID.hashOf("key");
        ValueInfo first = value("first", 60000);
        ValueInfo second = value("second", 60000);

        directory.put(key, first);
        directory.put(key, second);
        // Both puts under the same key are kept, and the comparison is by set, so the order they
        // come back in does not matter.
        assertEquals(new HashSet<ValueInfo>(Arrays.asList(first, second)), directory.j(key));

        directory.a(key, first);
        assertEquals(Collections.singleton(second), directory.j(key));

        directory.remove(key);
        assertTrue(directory.j(key).isEmpty());
    }

    /** A DHT value signed by the node, as BPListingCodec signs a listing. */
    private static ValueInfo value(String identifier, long timeToLive) throws Exception {
        // The content defaults to three bytes; the other overload lets a test pass larger content.
        return value(identifier, timeToLive, new byte[] {1, 2, 3});
    }

    private static ValueInfo value(String identifier, long timeToLive, byte[] content) throws Exception {
        DHTItem item = new DHTItem();
        item.setType((byte) 1);
        item.setTimestamp(System.currentTimeMillis());
        item.setIdentifier(identifier.getBytes("UTF-8"));
        item.setCertificate(node.encoded());
        item.setContent(content);
        // The signature covers the item's chunks in the order getChunks gives them, made with
        // SHA256withRSA and the node's private key.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(node.keys.getPrivate());
        for (Object chunk : item.getChunks()) {
            signer.update((byte[]) chunk);
        }
        item.setSignature(signer.sign());
        return new ValueInfo(item, timeToLive);
    }

    /** The expiry time stored in the table's row for the key, or -1 without a row. */
    private static long expiryOf(String table, UnifiedID key) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:derby:DB");
             ResultSet rs = connection.createStatement().executeQuery(
                 "SELECT expiryTime FROM selroriaBase." + table + " WHERE idkey = '" + key.toIdString() + "'")) {
            return rs.next() ? rs.getLong(1) : -1;
        }
    }
}
