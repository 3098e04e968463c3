// Part of a small working replacement of the outside DHT toolkit `ow.*`, written from its callers.
package ow.dht;

/**
 * Configuration of a DHT node. Settings whose role the callers do not show keep the name of
 * their setter.
 */
public class b {
    private Class valueClass;

    private String implementationName;

    private String routingStyle;

    private String routingAlgorithm;

    private String messagingTransport;

    private int selfPort;

    private int selfPortRange;

    private int contactPort;

    private String directoryType;

    private String workingDirectory;

    private String dataDirectory;

    private String valueEncoding;

    private boolean as;

    private int bF;

    private boolean au;

    private boolean at;

    private long j;

    private int bG;

    private int bH;

    public void b(Class valueClass) {
        this.valueClass = valueClass;
    }

    public void dl(String implementationName) {
        this.implementationName = implementationName;
    }

    public void dm(String routingStyle) {
        this.routingStyle = routingStyle;
    }

    /**
     * @return the routing style, a name in {@link ow.routing.h}
     */
    public String sT() {
        return routingStyle;
    }

    public void dn(String routingAlgorithm) {
        this.routingAlgorithm = routingAlgorithm;
    }

    /**
     * @return the routing algorithm, a name in {@link ow.routing.j}
     */
    public String sU() {
        return routingAlgorithm;
    }

    public void do_(String messagingTransport) {
        this.messagingTransport = messagingTransport;
    }

    /**
     * @return the messaging transport, a name in {@link ow.a.d.a}
     */
    public String sV() {
        return messagingTransport;
    }

    public void bB(int selfPort) {
        this.selfPort = selfPort;
    }

    public void bC(int selfPortRange) {
        this.selfPortRange = selfPortRange;
    }

    public void bD(int contactPort) {
        this.contactPort = contactPort;
    }

    /**
     * Sets the directory provider of the stored values, a name in {@link ow.b.b}.
     */
    public void dp(String directoryType) {
        this.directoryType = directoryType;
    }

    /**
     * @return the directory provider of the stored values, a name in {@link ow.b.b}
     */
    public String getDirectoryType() {
        return directoryType;
    }

    public void h(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void i(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public void dr(String valueEncoding) {
        this.valueEncoding = valueEncoding;
    }

    public void as(boolean as) {
        this.as = as;
    }

    public void bF(int bF) {
        this.bF = bF;
    }

    public void au(boolean au) {
        this.au = au;
    }

    public void at(boolean at) {
        this.at = at;
    }

    public void j(long j) {
        this.j = j;
    }

    /** The value lifetime set through {@link #j(long)}: the longest time a published listing is kept. */
    public long getListingStore() {
        return j;
    }

    public void bG(int bG) {
        this.bG = bG;
    }

    public void bH(int bH) {
        this.bH = bH;
    }
}
