/*
 * Checks OID messages two ways. Auth and secure-data messages go through toBuffer and the first
 * decoder registered for MessagePolicy.OID, and a challenge message goes through Java object
 * serialisation. A second test packs a blob with OIDCodec and expects unpack to refuse a copy cut
 * one byte short.
 */
package com.selroria.common.oid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selroria.common.nio.MessageDecoder;
import com.selroria.common.nio.MessageFilter;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioLayer;
import com.selroria.common.nodeid.UnifiedID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import ow.id.IDAddressPair;

/** OID messages through the decoder and filter registered by OIDMessage, and through Java serialisation. */
public class OIDMessageTest {
    /**
     * Every message in this class is built with this owner, a node id hashed from "node-b" plus an
     * IP address and port, and assertSame checks that the received owner equals it.
     */
    private static final IDAddressPair OWNER = new IDAddressPair(UnifiedID.hashOf("node-b"),
        new ow.a.c.a("10.77.0.2", 24301));

    @Test
    public void messagesSurviveTheRegistryCodecAndSerialisation() throws Exception {
        OIDMessage auth = OIDMessageFactory.createAuthMessage(OWNER, "http://op.example/", "http://rp.example/",
            "alice", "alice-1", Collections.singletonMap("mode", "checkid"));
        OIDMessage secure = OIDMessageFactory.createSecureDataMessage(OWNER,
            new OIDAuthSecureData("key-1", new byte[] {1, 2, 3}));
        // Only the first decoder and filter registered under the OID policy are used; the test
        // needs them to be present in the NioLayer instance.
        MessageDecoder decoder = NioLayer.getInstance().getDecoders().get(MessagePolicy.OID).get(0);
        MessageFilter filter = NioLayer.getInstance().getFilters().get(MessagePolicy.OID).get(0);

        OIDMessage decoded = (OIDMessage) decoder.decode(auth.toBuffer());
        assertTrue(filter.accepts(decoded));
        // This is the private assertSame below, not JUnit's: it checks only the tag, owner,
        // session and payload class, so the payload fields are checked one by one afterwards.
        assertSame(auth, decoded);
        OIDAuthRequest request = (OIDAuthRequest) decoded.getPayload();
        assertEquals("http://op.example/", request.getOpenIdProviderURL());
        assertEquals("alice-1", request.getActualId());
        assertEquals("checkid", request.getParameters().get("mode"));

        decoded = (OIDMessage) decoder.decode(secure.toBuffer());
        assertSame(secure, decoded);
        assertArrayEquals(new byte[] {1, 2, 3}, ((OIDAuthSecureData) decoded.getPayload()).getData());

        // The challenge is checked through serialisation rather than the codec, so both paths are
        // covered.
        OIDMessage challenge = OIDMessageFactory.createChallengeMessage(OWNER, "h1", "h2");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(challenge);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            decoded = (OIDMessage) in.readObject();
        }
        assertSame(challenge, decoded);
        assertEquals("h2", ((OIDChallenge) decoded.getPayload()).getHash2part());
    }

    @Test
    public void secureBlobShorterThanItsLengthsIsRefused() throws Exception {
        byte[] magic = {'O', 'I', 'D'};
        // Unpacking with the same magic gives back the parts in packed order, so index 1 is the
        // second part, {1, 2, 3, 4}.
        byte[] blob = OIDCodec.pack(magic, new byte[] {7, 7}, new byte[] {1, 2, 3, 4});
        assertArrayEquals(new byte[] {1, 2, 3, 4}, OIDCodec.unpack(magic, blob)[1]);

        // Dropping the last byte leaves the blob shorter than the lengths it records, and unpack
        // must throw IOException instead of returning a short part.
        byte[] truncated = Arrays.copyOf(blob, blob.length - 1);
        assertThrows(IOException.class, () -> OIDCodec.unpack(magic, truncated));
    }

    /**
     * Fails on the first field that differs, comparing the sender's tag and session with what was
     * received.
     */
    private static void assertSame(OIDMessage sent, OIDMessage received) {
        assertEquals(sent.getTag(), received.getTag());
        assertEquals(OWNER, received.getOpenidOwnerAddress());
        assertEquals(sent.getSessionIdentifier(), received.getSessionIdentifier());
        assertEquals(sent.getPayload().getClass(), received.getPayload().getClass());
    }
}
