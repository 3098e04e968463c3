package com.selroria.common.dht.derby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selroria.common.dht.TestCertificates;
import com.selroria.common.dht.bp.impl.DHTItem;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.storage.manager.StorageFacade;

import java.security.Signature;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ow.dht.ValueInfo;

/** D5: DHT values kept in Derby tables selroriaBase.&lt;name&gt; through the "SelroriaDerbyDB" provider. */
public class DerbyStorageProviderTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestCertificates node;

    private static ow.b.c provider;

    @BeforeClass
    public static void installDatabase() throws Exception {
        StorageFacade.loadDriver(tmp.getRoot().getPath());
        DhtDatabaseService.install("jdbc:derby:DB;create=true");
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
        assertTrue(expiry > System.currentTimeMillis() + 50000 && expiry <= System.currentTimeMillis() + 60000);

        Thread.sleep(400);
        assertNull(directory.get(brief));
        assertEquals(-1, expiryOf("singles", brief));

        directory.remove(key);
        assertNull(directory.get(key));
        assertEquals(-1, expiryOf("singles", key));
    }

    @Test
    public void multiValueTableKeepsSeveralValuesPerKey() throws Exception {
        ow.b.d directory = provider.b(UnifiedID.class, ValueInfo.class, "", "multis");
        UnifiedID key = UnifiedID.hashOf("key");
        ValueInfo first = value("first", 60000);
        ValueInfo second = value("second", 60000);

        directory.put(key, first);
        directory.put(key, second);
        assertEquals(new HashSet<ValueInfo>(Arrays.asList(first, second)), directory.j(key));

        directory.a(key, first);
        assertEquals(Collections.singleton(second), directory.j(key));

        directory.remove(key);
        assertTrue(directory.j(key).isEmpty());
    }

    /** A DHT value signed by the node, as BPListingCodec signs a listing. */
    private static ValueInfo value(String identifier, long timeToLive) throws Exception {
        DHTItem item = new DHTItem();
        item.setType((byte) 1);
        item.setTimestamp(System.currentTimeMillis());
        item.setIdentifier(identifier.getBytes("UTF-8"));
        item.setCertificate(node.encoded());
        item.setContent(new byte[] {1, 2, 3});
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
