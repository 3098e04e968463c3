package com.selroria.common.dht.supernode;

import com.selroria.common.dht.AddressChecker;
import com.selroria.common.dht.Cleanup;
import com.selroria.common.nio.Connector;
import com.selroria.common.util.StringUtil;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ow.a.c.a;
import ow.a.d_2;
import ow.id.IDAddressPair;

/**
 * create a supernode finder that populates its
 * candidates from a user-configured list of addresses.
 */
public class BootstrapSearch extends SupernodeSearch {
    /**
     * Configured host:port strings; null yields no candidates.
     */
    private final List bootstrapAddresses;

    public BootstrapSearch(final IDAddressPair localPair, final Connector connector,
            final byte[] relayData, final int timeout, final List cfgBootstrapAddresses) {
        super(localPair, connector, relayData, timeout);
        this.bootstrapAddresses = cfgBootstrapAddresses;
    }

    protected List findCandidates() {
        if (bootstrapAddresses == null) return Collections.emptyList();

        final List addressStrings = new ArrayList(bootstrapAddresses.size());
        for (Iterator it = bootstrapAddresses.iterator(); it.hasNext();) {
            String addr = (String) it.next();
            // Blank or null entries are dropped before sorting.
            if (StringUtil.isNotNull(addr, true)) {
                // copy to another list.
                addressStrings.add(addr);
            }
        }

        // sort bootstrap addresses by how often and how recently they were recorded.
        // Ascending order puts hosts with few or no records first and the most recorded ones last.
        Collections.sort(addressStrings, HostRegistry.getComparator());

        // translate address strings to address object.
        final List addresses = new ArrayList();
        for (Iterator it = addressStrings.iterator(); it.hasNext();) {
            String addrStr = (String) it.next();

            try {
                // Strings that fail to parse are skipped, so the result can be shorter than the
                // configured list.
                addresses.add(new a(addrStr));
            } catch (UnknownHostException e) {
                // ignore, keep going.
                logDebug("Ignore malformed socket bootstrap address: " + addrStr);
            }
        }

        return addresses;
    }

    protected void onFound(IDAddressPair supernode, d_2 socketAddress) {

    }

    protected String getSourceName() {
        return "bootstrap nodes";
    }

    public Cleanup getRemovalTask() {
        return null;
    }

    public AddressChecker getAddressChecker() {
        return null;
    }
}
