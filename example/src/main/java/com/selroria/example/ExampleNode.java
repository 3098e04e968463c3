package com.selroria.example;

import com.selroria.common.dht.DhtApplication;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.bootstrap.DhtNode;
import com.selroria.common.dht.bp.impl.BPListingState;
import com.selroria.common.nodeid.UnifiedID;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import upnpgateway.InternetGateway;

/**
 * The example's DHT node, one per JVM: plays the library's caller of DhtNode. Usage:
 * {@code Example node <derbyHome> <node-a|node-b|node-c> [bootstrap host:port] [firewalled] [lan]}
 * (see {@link ExampleConfig}). It prints
 * "node: NAME ready at HOST:PORT" once started, then answers each command read from standard input
 * with one line: {@code publish NAME TEXT}, {@code find NAME}, {@code remove NAME}, {@code peers},
 * {@code stop}, and those of {@link ExampleExchanges}. A listing is kept under the id hashed from
 * its name.
 */
public class ExampleNode implements DhtApplication {
    private final String name;

    private final ExampleConfig config;

    private final DhtNode node;

    /**
     * Listings this node published, by name, so that remove can hand the same listing back;
     * publishing a name again replaces the earlier entry.
     */
    private final Map<String, BPListingState> published = new HashMap<String, BPListingState>();

    private final ExampleExchanges exchanges;

    /**
     * Starts the node, its DHT values kept in a Derby database under derbyHome.
     */
    public ExampleNode(String derbyHome, String name, ExampleConfig config) throws Exception {
        this.name = name;
        this.config = config;
        // Derby reads its home when the embedded engine first boots in the JVM, so this property
        // has to be set before the DhtNode opens the database; there is one home per JVM.
        System.setProperty("derby.system.home", derbyHome);
        // The home directory is created if it is missing (an existing one is no error) before
        // trustDemoCa is given it.
        ExampleConfig.trustDemoCa(Files.createDirectories(Paths.get(derbyHome)));
        this.node = new DhtNode(this, Example.JDBC_URL, config);
        node.start(() -> false);
        this.exchanges = new ExampleExchanges(node, config);
    }

    public static void main(String[] args) throws Exception {
        ExampleNode node;
        try {
            // The words after the home and the name are options. The list is copied because the
            // list from Arrays.asList cannot remove. Fewer than two arguments make subList throw,
            // which the catch below turns into an error line and exit code 1.
            List<String> options = new ArrayList<String>(Arrays.asList(args).subList(2, args.length));
            boolean firewalled = options.remove("firewalled");
            boolean lan = options.remove("lan");
            node = new ExampleNode(args[0], args[1], new ExampleConfig(args[1], options.isEmpty() ? null : options.get(0), firewalled, lan));
        } catch (Exception e) {
            System.out.println("node: error " + e);
            System.exit(1);
            return;
        }
        System.out.println(node.readyLine());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        // Both the end of input and a "stop" line lead to the single stop below. Spaces around a
        // command are trimmed.
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            System.out.println(node.execute(line.trim()));
        }
        System.out.println(node.execute("stop"));
        System.exit(0);
    }

    /**
     * Starts node-a here and node-b in a JVM of its own; node-b publishes a listing and node-a
     * finds it.
     */
    static void demo() throws Exception {
        Path home = Files.createTempDirectory("selroria-nodes");
        ExampleNode a = new ExampleNode(home.resolve("a").toString(), "node-a", new ExampleConfig("node-a", null));
        System.out.println(a.readyLine());
        try (NodeProcess b = NodeProcess.start(home.resolve("b").toString(), "node-b", a.address())) {
            System.out.println(b.getReadyLine());
            System.out.println(b.command("publish demo hello from node-b"));
            System.out.println(a.execute("find demo"));
            System.out.println(a.execute("message node-b hello from node-a"));
            System.out.println(b.command("receive"));
            for (String exchange : new String[] {"message-to node-c " + b.getAddress() + " lost", "oid auth node-b",
                    "oid secure node-b", "oid challenge node-b", "oid auth node-b node-c", "announce",
                    "phone node-b node-b node-a", "phone node-b node-c node-a", "phone node-b node-b node-c"}) {
                System.out.println(a.execute(exchange));
            }
        }
        System.out.println(a.execute("stop"));
        System.exit(0);
    }

    /**
     * Starts node-a here, node-b firewalled in a JVM of its own, and node-c in another: node-b is
     * relayed by its supernode node-a and reached at node-a's address, where node-c finds the
     * listing node-b published.
     */
    static void relayDemo() throws Exception {
        Path home = Files.createTempDirectory("selroria-nodes");
        ExampleNode a = new ExampleNode(home.resolve("a").toString(), "node-a", new ExampleConfig("node-a", null));
        System.out.println(a.readyLine());
        try (NodeProcess b = NodeProcess.start(home.resolve("b").toString(), "node-b", a.address(), "firewalled");
                NodeProcess c = NodeProcess.start(home.resolve("c").toString(), "node-c", a.address())) {
            System.out.println(b.getReadyLine());
            System.out.println(c.getReadyLine());
            System.out.println(b.command("publish relayed hello from node-b"));
            System.out.println(c.command("find relayed"));
        }
        System.out.println(a.execute("stop"));
        System.exit(0);
    }

    /**
     * Starts the stand-in UPnP gateway and node-a here, bound to the private address and allowed to
     * map its port on the gateway: node-a is advertised at the gateway's external address.
     */
    static void upnpDemo() throws Exception {
        InternetGateway gateway = new InternetGateway();
        gateway.start();
        System.out.println("node: gateway at " + gateway.getExternalAddress());
        ExampleNode a = new ExampleNode(Files.createTempDirectory("selroria-nodes").resolve("a").toString(), "node-a",
                new ExampleConfig("node-a", null) {
                    public String getLocalAddress() {
                        return PRIVATE_HOST;
                    }

                    public boolean getBindHost() {
                        return true;
                    }
                });
        System.out.println(a.readyLine());
        System.out.println(a.execute("stop"));
        gateway.stop();
        System.exit(0);
    }

    String address() {
        return node.getLocalAddressPair().getHostAddress() + ":" + node.getLocalAddressPair().getPort();
    }

    private String readyLine() {
        return "node: " + name + " ready at " + address();
    }

    /**
     * @return the one-line answer to the command
     */
    String execute(String command) {
        // A limit of 3 keeps the text with its spaces: "publish demo hello from node-b" gives
        // ["publish", "demo", "hello from node-b"]. A missing word throws
        // ArrayIndexOutOfBoundsException, which comes back as an error line.
        String[] words = command.split(" ", 3);
        try {
            switch (words[0]) {
            case "publish":
                BPListingState listing = listing(node, config, words[1], words[2]);
                node.publishListing(UnifiedID.hashOf(words[1]), listing, config);
                // The listing is recorded only after publishListing returns, so a failed publish
                // leaves this map unchanged.
                published.put(words[1], listing);
                return "node: published " + words[1];
            case "find":
                List<String> found = new ArrayList<String>();
                // The filter accepts every listing. Each one is cast to BPListingState.
                for (Object each : node.findListings(UnifiedID.hashOf(words[1]), l -> true)) {
                    BPListingState listingFound = (BPListingState) each;
                    found.add("\"" + listingFound.getDescription() + "\" from " + listingFound.getOwnerAddress().getNetworkAddress()
                            + " (" + listingFound.getVerificationMode() + ")");
                }
                return "node: found " + words[1] + ": " + (found.isEmpty() ? "none" : String.join("; ", found));
            case "remove":
                // The entry is dropped from the map first, so removing a name that was never
                // published here, or removing it twice, passes null.
                node.removeListing(UnifiedID.hashOf(words[1]), published.remove(words[1]), config);
                return "node: removed " + words[1];
            case "peers":
                List<String> peers = new ArrayList<String>();
                for (IDHTPeerAddress peer : node.getPeers()) {
                    peers.add(peer.getID().toIdString());
                }
                return "node: peers " + String.join(" ", peers);
            case "stop":
                node.stop();
                return "node: stopped";
            default:
                // Commands not known here go to the exchanges; null from them means no one knows
                // the command.
                String answer = exchanges.execute(command);
                return answer != null ? answer : "node: error unknown command " + command;
            }
        } catch (RuntimeException e) {
            return "node: error " + e;
        }
    }

    /**
     * @return a listing of this node under the name, with the text as its description
     */
    public static BPListingState listing(DhtNode node, ExampleConfig config, String name, String text) {
        BPListingState listing = new BPListingState();
        listing.setName(name);
        listing.setDescription(text);
        // The identifier joins the node's sz() with the name, so two nodes publishing the same
        // name get different identifiers.
        listing.setIdentifier((node.getLocalAddressPair().sz() + "/" + name).getBytes(StandardCharsets.UTF_8));
        listing.setCertificate(config.getNodeCertificate());
        listing.setOwnerAddress(node.getLocalAddressPair());
        listing.setTimestamp(System.currentTimeMillis());
        return listing;
    }

    /** The node had to go: it is stopped. */
    public void disconnect() {
        node.stop();
    }
}
