package com.selroria.example;

import com.selroria.common.crypto.CertificateService;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.bootstrap.DhtNode;
import com.selroria.common.nio.NioService;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.oid.OIDAuthError;
import com.selroria.common.oid.OIDAuthReply;
import com.selroria.common.oid.OIDChallenge;
import com.selroria.common.oid.OIDUtil;
import com.selroria.common.phone.ByteUtil;
import com.selroria.common.phone.MessageTypes;
import com.selroria.common.phone.PhoneBaseAddress;
import com.selroria.common.phone.PhoneMessage;

import ow.id.IDAddressPair;

/**
 * The peer, OID and phone exchanges of an example node: it serves an OID provider and a phone base
 * on the node and reads the node's queue mq_example, and answers these commands with one line each
 * (NAME, BASE, SOUGHT, TARGET: an example node, node-a, node-b or node-c):
 * <ul>
 * <li>{@code message NAME TEXT}: a peer message to that peer; {@code message-to NAME HOST:PORT TEXT}:
 * one to that id at that address; {@code receive}: the next one on mq_example;</li>
 * <li>{@code oid auth|secure|challenge NAME [TARGET]}: an OID request to that peer, for the TARGET
 * node if one is given;</li>
 * <li>{@code announce}: publishes a listing of this node as a phone base, under its id;
 * {@code phone NAME BASE SOUGHT}: asks that peer, as the phone base BASE, for SOUGHT's base address.</li>
 * </ul>
 */
public class ExampleExchanges {
    /** The one user whose OpenID the example's providers accept. */
    public static final String USER = "alice";

    /**
     * 30 seconds, used both for receive and for the phone reply.
     */
    private static final int TIMEOUT = 30 * 1000;

    /** The queue where the node's PeerMessageProcessor puts messages of selroria-schema://example. */
    private static final String QUEUE = "mq_example";

    private final DhtNode node;

    private final ExampleConfig config;

    private final ExamplePeerConsumer consumer;

    /**
     * Registers the node's OID provider and phone base, and opens its queue mq_example.
     */
    public ExampleExchanges(DhtNode node, ExampleConfig config) throws Exception {
        this.node = node;
        this.config = config;
        String id = node.getLocalAddressPair().sz();
        // Both handlers are registered in the constructor, so the node answers OID and phone
        // requests as soon as this object exists.
        node.createNioChannel(new ExampleOidHandler(node::getLocalIdentifier, USER, id, config.getPrivateKey()), false);
        node.createNioChannel(new ExamplePhoneHandler(node), false);
        this.consumer = new ExamplePeerConsumer(QUEUE);
    }

    /**
     * @return the one-line answer to the command; null if it is none of these
     */
    public String execute(String command) {
        // Split on single spaces, so two spaces in a row give an empty word; a missing word
        // throws, which ends up as an error line.
        String[] words = command.split(" ");
        try {
            // An empty command gives the one word "" and falls to default, returning null.
            switch (words[0]) {
            case "message":
                // The text is everything from the third word on, spaces included.
                node.sendPeerMessage(peer(words[1]), new ExamplePeerNote(text(command, 2)));
                return "peer: " + words[1] + " took \"" + text(command, 2) + "\"";
            case "message-to":
                // Without a colon, or with a port that is not a number, this throws, and the
                // answer is an error line.
                String[] host = words[2].split(":");
                node.sendMessageToHost(idOf(words[1]), host[0], Integer.parseInt(host[1]),
                    new ExamplePeerNote(text(command, 3)));
                return "peer: " + words[1] + " at " + words[2] + " took \"" + text(command, 3) + "\"";
            case "receive":
                Object payload = consumer.receive(TIMEOUT);
                // A null payload, for example after the timeout, reads as "is empty".
                return "peer: " + QUEUE + " " + (payload == null ? "is empty" : "received \"" + payload + "\"");
            case "oid":
                // Without a fourth word, the target is the named peer itself.
                return oid(words[1], peer(words[2]), words.length > 3 ? words[3] : words[2]);
            case "announce":
                String id = node.getLocalAddressPair().sz();
                // The listing is stored under the hash of the node's own id and signed with the
                // config's key.
                node.publishListing(UnifiedID.hashOf(id), ExampleNode.listing(node, config, id, "phone base"), config);
                return "phone: announced " + id + " as a phone base";
            case "phone":
                IDHTPeerAddress to = peer(words[1]);
                // The payload is the sought node's id, encoded as UTF-8.
                PhoneMessage seek = new PhoneMessage(MessageTypes.BASE_SEEKING, ByteUtil.encode(idOf(words[3]), "UTF-8"));
                // The base address pairs BASE's id with the asked peer's host and port.
                seek.setBaseAddress(new PhoneBaseAddress(idOf(words[2]), to.getHostAddress(), to.getPort()));
                PhoneMessage reply = (PhoneMessage) NioService.getInstance().getSender()
                    .sendAndReceive(to.getSocketAddress(), seek, TIMEOUT);
                return "phone: BASE_SEEKING " + words[3] + " at base " + words[2] + " -> " + MessageTypes.name(reply.getTag())
                    + " " + ByteUtil.decode(reply.getPayload(), "UTF-8");
            default:
                return null;
            }
        } catch (Exception e) {
            // Every failure becomes one answer line instead of being thrown.
            return "node: error " + e;
        }
    }

    private String oid(String kind, IDHTPeerAddress provider, String target) throws Exception {
        // The client is given the provider's own certificate.
        ExampleOidClient client = new ExampleOidClient(provider, provider.getCertificate());
        String openId = OIDUtil.generateOpenId(USER);
        switch (kind) {
        case "auth":
            // The owner pairs the target's id with the provider's network address.
            IDAddressPair owner = new IDAddressPair(UnifiedID.parse(idOf(target)), provider.getNetworkAddress());
            return "oid: AUTH " + openId + " for " + target + " -> " + describe(client.auth(owner, openId).getPayload());
        case "secure":
            return "oid: secure AUTH " + openId + " -> decrypted " + describe(client.secureAuth(openId));
        case "challenge":
            // The hash and part values are fixed strings.
            return "oid: CHALLENGE hash-1 -> " + describe(client.challenge("hash-1", "part-2").getPayload());
        default:
            return "node: error unknown oid request " + kind;
        }
    }

    private static String describe(Object payload) {
        if (payload instanceof OIDAuthReply) {
            return "OIDAuthReply accepted=" + ((OIDAuthReply) payload).isAccepted();
        }
        if (payload instanceof OIDChallenge) {
            OIDChallenge challenge = (OIDChallenge) payload;
            return "OIDChallenge " + challenge.getHash1() + "/\"" + challenge.getHash2part() + "\"";
        }
        // Any other payload is shown through String.valueOf, so null shows as "null".
        return payload instanceof OIDAuthError ? "OIDAuthError: " + ((OIDAuthError) payload).getErrorMessage()
            : String.valueOf(payload);
    }

    /**
     * @return the known peer that is the named example node
     */
    private IDHTPeerAddress peer(String name) {
        // Only peers the node already knows are searched; an unknown name throws
        // IllegalArgumentException.
        String id = idOf(name);
        for (IDHTPeerAddress peer : node.getPeers()) {
            if (peer.getID().toIdString().equals(id)) {
                return peer;
            }
        }
        throw new IllegalArgumentException("No peer " + name);
    }

    /**
     * @return the id of the named example node: the CN of its certificate
     */
    static String idOf(String name) {
        // Builds a config only to read the named node's certificate; an unknown name throws.
        String dn = CertificateService.getInstance().parse(new ExampleConfig(name, null).getNodeCertificate())
            .getSubjectX500Principal().getName();
        // Keeps the hex CN: "CN=ab12,O=x" gives "ab12". Without a match, the whole DN is returned
        // unchanged.
        return dn.replaceFirst("^(.*,)?CN=([0-9a-fA-F]+).*$", "$2");
    }

    private static String text(String command, int words) {
        // The limit keeps the rest in one piece: "message node-a hi there" with 2 gives "hi
        // there". Too few words throws.
        return command.split(" ", words + 1)[words];
    }
}
