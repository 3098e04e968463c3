package com.selroria.common.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selroria.common.nio.MessageDecoder;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioLayer;
import com.selroria.common.nodeid.UnifiedID;

import org.junit.Test;

/** Phone messages through the decoder and filter registered by PhoneMessage. */
public class PhoneMessageTest {

    @Test
    public void baseAddressAndSessionSurviveTheRegistryCodec() {
        PhoneBaseAddress base = new PhoneBaseAddress(UnifiedID.hashOf("base").toIdString(), "10.77.0.2", 24301);
        PhoneMessage seeking = MessageFactory.build(MessageTypes.CUBE_QUERY, 7, "cube-1");
        seeking.setSessionIdentifier(new PhoneSessionIdentifier(base, (byte) 5, (byte) 9));
        PhoneMessage found = MessageFactory.baseFound(base);
        found.setBaseAddress(base);
        // Takes the first decoder registered for PHONE; the test relies on that being the phone
        // decoder.
        MessageDecoder decoder = NioLayer.getInstance().getDecoders().get(MessagePolicy.PHONE).get(0);

        // A round trip through toBuffer and decode must keep the tag, base address, session and
        // payload.
        PhoneMessage decoded = (PhoneMessage) decoder.decode(seeking.toBuffer());
        assertTrue(NioLayer.getInstance().getFilters().get(MessagePolicy.PHONE).get(0).accepts(decoded));
        assertEquals(MessageTypes.CUBE_QUERY, decoded.getTag());
        assertEquals(base, decoded.getBaseAddress());
        assertEquals(seeking.getSessionIdentifier(), decoded.getSessionIdentifier());
        assertArrayEquals(seeking.getPayload(), decoded.getPayload());

        // a sender's own session carries no initiator: the receiver picks one, the rest stays
        decoded = (PhoneMessage) decoder.decode(found.toBuffer());
        assertEquals(base, decoded.getBaseAddress());
        assertEquals(found.getSessionIdentifier().getSequenceNumber(), decoded.getSessionIdentifier().getSequenceNumber());
        assertEquals(base, PhoneBaseAddress.fromBytes(decoded.getPayload()));

        // a base with a long host name: its address text is longer than 127 bytes
        PhoneBaseAddress far = new PhoneBaseAddress(base.sz(), "phone-base." + "x".repeat(60) + ".example", 24301);
        PhoneMessage fetched = MessageFactory.secureFetchReply(3, 10, 20, new byte[] {9});
        fetched.setSessionIdentifier(new PhoneSessionIdentifier(far, (byte) 5, (byte) 9));
        decoded = (PhoneMessage) decoder.decode(fetched.toBuffer());
        assertEquals(far, decoded.getBaseAddress());
        // the stamp is the payload size, then the message count and the header size
        assertArrayEquals(new byte[] {0, 0, 0, 20, 0, 0, 0, 3, 0, 0, 0, 10, 9}, decoded.getPayload());
    }
}
