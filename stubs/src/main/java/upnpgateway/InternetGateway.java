// Stand-in for a UPnP Internet gateway device (a home router's IGD), a device that can't be had
// here: the real SBBI UPnP library (net.sbbi.upnp) discovers and drives it like a router.
package upnpgateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A UPnP Internet gateway device on 127.0.0.1. It answers SSDP searches for
 * InternetGatewayDevice:1 made on this host (inside the project's namespace), serves its device
 * description and the WANIPConnection:1 service description, and runs the SOAP actions
 * GetExternalIPAddress, AddPortMapping, GetSpecificPortMappingEntry, GetGenericPortMappingEntry
 * and DeletePortMapping. Port mappings are kept in memory; like many
 * home gateways it takes only permanent mappings for any remote host, and it forwards each TCP
 * mapping's external port to the internal client. The external address is the first
 * 198.51.100.0/24 address on the interfaces.
 */
public class InternetGateway {

    static final String SSDP_GROUP = "239.255.255.250";
    static final int SSDP_PORT = 1900;
    static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
    static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:WANIPConnection:1";

    private static final String ENVELOPE = "<?xml version=\"1.0\"?>\r\n<s:Envelope"
        + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>%s</s:Body></s:Envelope>";

    private static final String ENTRY = "out NewInternalPort InternalPort,out NewInternalClient InternalClient,"
        + "out NewEnabled PortMappingEnabled,out NewPortMappingDescription PortMappingDescription,"
        + "out NewLeaseDuration PortMappingLeaseDuration";
    private static final String KEY = "in NewRemoteHost RemoteHost,in NewExternalPort ExternalPort,"
        + "in NewProtocol PortMappingProtocol";

    /** The service's actions: name, then "direction argument relatedStateVariable" entries. */
    private static final Map<String, String[]> ACTIONS = Map.of(
        "GetExternalIPAddress", new String[] {"out NewExternalIPAddress ExternalIPAddress"},
        "AddPortMapping", (KEY + "," + ENTRY.replace("out ", "in ")).split(","),
        "DeletePortMapping", KEY.split(","),
        "GetSpecificPortMappingEntry", (KEY + "," + ENTRY).split(","),
        "GetGenericPortMappingEntry", ("in NewPortMappingIndex PortMappingNumberOfEntries,"
            + KEY.replace("in ", "out ") + "," + ENTRY).split(","));

    /** The service's state variables and their types. */
    private static final String[][] VARIABLES = {{"ExternalIPAddress", "string"},
        {"RemoteHost", "string"}, {"ExternalPort", "ui2"}, {"PortMappingProtocol", "string"},
        {"InternalPort", "ui2"}, {"InternalClient", "string"}, {"PortMappingEnabled", "boolean"},
        {"PortMappingDescription", "string"}, {"PortMappingLeaseDuration", "ui4"},
        {"PortMappingNumberOfEntries", "ui2"}};

    private final String externalAddress;
    private static final long ANSWER_DELAY_MILLIS = 100;

    private final String udn = "uuid:" + UUID.randomUUID();
    /** Mappings by protocol and external port, in the order they were added. */
    private final Map<String, PortMapping> mappings = new LinkedHashMap<>();
    private HttpServer http;
    private MulticastSocket ssdp;
    private DatagramSocket answers;

    public InternetGateway() throws SocketException {
        this.externalAddress = findExternalAddress();
    }

    /** The first 198.51.100.0/24 (documentation range) address on this host's interfaces. */
    private static String findExternalAddress() throws SocketException {
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                if (address instanceof Inet4Address && address.getHostAddress().startsWith("198.51.100.")) {
                    return address.getHostAddress();
                }
            }
        }
        throw new SocketException("no 198.51.100.0/24 address on this host's interfaces");
    }

    public String getExternalAddress() {
        return externalAddress;
    }

    /**
     * Serves the descriptions and the control URL, then answers SSDP searches. The library sends
     * its search from each IPv4 address of the interface it searches on, and Linux sends a
     * multicast from a bound address out of that address's interface (not by the 224.0.0.0/4
     * route), looping a copy back there; so the group is joined on every such interface.
     */
    public synchronized void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/igd.xml", x -> reply(x, 200, description()));
        http.createContext("/wanipconn.xml", x -> reply(x, 200, scpd()));
        http.createContext("/control", this::control);
        http.start();
        answers = new DatagramSocket(new InetSocketAddress(loopback, 0));
        ssdp = new MulticastSocket(SSDP_PORT);
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (iface.isUp() && iface.supportsMulticast()
                    && iface.inetAddresses().anyMatch(a -> a instanceof Inet4Address)) {
                ssdp.joinGroup(new InetSocketAddress(SSDP_GROUP, 0), iface);
            }
        }
        // Unlike a UPnP device, which announces itself on the SSDP group with ssdp:alive NOTIFY
        // messages and withdraws with ssdp:byebye, this gateway sends no NOTIFY at all, so it is
        // found only by an M-SEARCH.
        Thread responder = new Thread(this::answerSearches, "upnpgateway SSDP");
        responder.setDaemon(true);
        responder.start();
    }

    /** Stops answering and serving, and drops every mapping. */
    public synchronized void stop() {
        ssdp.close();
        answers.close();
        http.stop(0);
        mappings.values().forEach(PortMapping::close);
        mappings.clear();
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket search = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(search);
                String text = new String(search.getData(), 0, search.getLength(), StandardCharsets.US_ASCII);
                String st = null;
                for (String line : text.split("\r\n")) {
                    if (line.regionMatches(true, 0, "ST:", 0, 3)) {
                        st = line.substring(3).trim();
                    }
                }
                // Unlike a UPnP device, which also answers searches for upnp:rootdevice, its uuid
                // and its embedded device and service types, this gateway answers only
                // InternetGatewayDevice:1 or ssdp:all. It also sends one answer to ssdp:all, where
                // a device sends one for each device and service.
                if (text.startsWith("M-SEARCH") && (DEVICE_TYPE.equals(st) || "ssdp:all".equals(st))) {
                    // as a device does (within MX seconds), not at once: the library closes the
                    // socket it searched from, bound to the port its listener takes answers on,
                    // only after the send, and an answer reaching that socket first is lost
                    Thread.sleep(ANSWER_DELAY_MILLIS);
                    answer(search.getSocketAddress());
                }
            } catch (IOException e) {
                // closed by stop, or an answer could not be sent: the searcher searches again
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Answers soon (the library listens for only 1.5 s) and from 127.0.0.1, the LOCATION's
     * host, as the library takes only answers whose sender is the LOCATION's host.
     */
    private void answer(SocketAddress searcher) throws IOException {
        String text = "HTTP/1.1 200 OK\r\n"
            + "CACHE-CONTROL: max-age=1800\r\n"
            + "EXT:\r\n"
            + "LOCATION: http://" + answers.getLocalAddress().getHostAddress() + ":"
                + http.getAddress().getPort() + "/igd.xml\r\n"
            + "SERVER: Linux UPnP/1.0 upnpgateway/1.0\r\n"
            + "ST: " + DEVICE_TYPE + "\r\n"
            + "USN: " + udn + "::" + DEVICE_TYPE + "\r\n\r\n";
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        answers.send(new DatagramPacket(bytes, bytes.length, searcher));
    }

    /** Root device InternetGatewayDevice:1, holding WANDevice:1, holding WANConnectionDevice:1. */
    private String description() {
        String device = "<device><deviceType>urn:schemas-upnp-org:device:%s:1</deviceType>"
            + "<friendlyName>%1$s</friendlyName><modelName>upnpgateway</modelName>"
            + "<UDN>" + udn + "%s</UDN>%s</device>";
        String service = "<serviceList><service><serviceType>" + SERVICE_TYPE + "</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><SCPDURL>/wanipconn.xml</SCPDURL>"
            + "<controlURL>/control</controlURL><eventSubURL>/events</eventSubURL></service></serviceList>";
        String connection = String.format(device, "WANConnectionDevice", "-2", service);
        String wan = String.format(device, "WANDevice", "-1", "<serviceList/><deviceList>" + connection + "</deviceList>");
        return "<?xml version=\"1.0\"?>\r\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + "<specVersion><major>1</major><minor>0</minor></specVersion>"
            + String.format(device, "InternetGatewayDevice", "", "<serviceList/><deviceList>" + wan + "</deviceList>")
            + "</root>";
    }

    private static String scpd() {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\r\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
            + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        ACTIONS.forEach((name, arguments) -> {
            s.append("<action><name>").append(name).append("</name><argumentList>");
            for (String argument : arguments) {
                String[] a = argument.split(" ");
                s.append("<argument><name>").append(a[1]).append("</name><direction>").append(a[0])
                    .append("</direction><relatedStateVariable>").append(a[2]).append("</relatedStateVariable></argument>");
            }
            s.append("</argumentList></action>");
        });
        s.append("</actionList><serviceStateTable>");
        for (String[] v : VARIABLES) {
            s.append("<stateVariable sendEvents=\"no\"><name>").append(v[0]).append("</name><dataType>")
                .append(v[1]).append("</dataType></stateVariable>");
        }
        return s.append("</serviceStateTable></scpd>").toString();
    }

    /** Runs one SOAP action: its out arguments in a response, or a UPnPError fault. */
    private void control(HttpExchange exchange) throws IOException {
        String action = null;
        Map<String, String> in = new HashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node body = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            for (Node call = body.getFirstChild(); call != null; call = call.getNextSibling()) {
                if (call instanceof Element) {
                    action = call.getLocalName();
                    for (Node arg = call.getFirstChild(); arg != null; arg = arg.getNextSibling()) {
                        if (arg instanceof Element) {
                            in.put(arg.getLocalName(), arg.getTextContent().trim());
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            reply(exchange, 500, fault(new UPnPError(402, "Invalid Args")));
            return;
        }
        try {
            Map<String, String> out = perform(action, in);
            StringBuilder s = new StringBuilder("<u:" + action + "Response xmlns:u=\"" + SERVICE_TYPE + "\">");
            for (String argument : ACTIONS.get(action)) {
                String[] a = argument.split(" ");
                if (a[0].equals("out")) {
                    s.append('<').append(a[1]).append('>').append(out.get(a[1])).append("</").append(a[1]).append('>');
                }
            }
            reply(exchange, 200, String.format(ENVELOPE, s.append("</u:" + action + "Response>")));
        } catch (UPnPError e) {
            reply(exchange, 500, fault(e));
        } catch (RuntimeException e) {
            reply(exchange, 500, fault(new UPnPError(402, "Invalid Args")));
        }
    }

    private synchronized Map<String, String> perform(String action, Map<String, String> in) throws UPnPError {
        switch (String.valueOf(action)) {
        case "GetExternalIPAddress":
            return Map.of("NewExternalIPAddress", externalAddress);
        case "AddPortMapping":
            if (!in.get("NewRemoteHost").isEmpty()) {
                throw new UPnPError(726, "RemoteHostOnlySupportsWildcard");
            }
            if (!in.get("NewLeaseDuration").equals("0")) {
                throw new UPnPError(725, "OnlyPermanentLeasesSupported");
            }
            if (!in.get("NewProtocol").equals("TCP")) {
                // only TCP is forwarded, and the library's callers map only TCP
                throw new UPnPError(402, "Invalid Args");
            }
            PortMapping old = mappings.get(keyOf(in));
            if (old != null) {
                if (!old.arguments.get("NewInternalClient").equals(in.get("NewInternalClient"))) {
                    throw new UPnPError(718, "ConflictInMappingEntry");
                }
                mappings.remove(keyOf(in)).close();
            }
            try {
                mappings.put(keyOf(in), new PortMapping(in, externalAddress));
            } catch (IOException e) {
                // the external port is taken on the gateway itself
                throw new UPnPError(718, "ConflictInMappingEntry");
            }
            return Map.of();
        case "GetSpecificPortMappingEntry":
            return find(in).arguments;
        case "GetGenericPortMappingEntry":
            int index = Integer.parseInt(in.get("NewPortMappingIndex"));
            if (index < 0 || index >= mappings.size()) {
                throw new UPnPError(713, "SpecifiedArrayIndexInvalid");
            }
            return new ArrayList<>(mappings.values()).get(index).arguments;
        case "DeletePortMapping":
            mappings.remove(keyOf(find(in).arguments)).close();
            return Map.of();
        // Any other action is refused with 401, including GetStatusInfo and the other actions that
        // a WANIPConnection:1 service of a UPnP gateway defines besides these five.
        default:
            throw new UPnPError(401, "Invalid Action");
        }
    }

    /** Every mapping is for any remote host, so one asked for with a remote host is not there. */
    private PortMapping find(Map<String, String> in) throws UPnPError {
        PortMapping mapping = in.get("NewRemoteHost").isEmpty() ? mappings.get(keyOf(in)) : null;
        if (mapping == null) {
            throw new UPnPError(714, "NoSuchEntryInArray");
        }
        return mapping;
    }

    private static String keyOf(Map<String, String> arguments) {
        return arguments.get("NewProtocol") + " " + Integer.parseInt(arguments.get("NewExternalPort"));
    }

    private static String fault(UPnPError e) {
        return String.format(ENVELOPE, "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
            + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code
            + "</errorCode><errorDescription>" + e.getMessage() + "</errorDescription></UPnPError></detail></s:Fault>");
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A UPnP error that an action answers with, as a SOAP fault. */
    static class UPnPError extends Exception {
        final int code;

        UPnPError(int code, String description) {
            super(description);
            this.code = code;
        }
    }
}
