/*
 * Finds a supernode that accepts a relay request. Subclasses supply the initial candidate
 * addresses, and isAvailable asks them in turn until one replies ACCEPTED. A refusal may name
 * alternative supernodes, which are queued and tried before the remaining initial candidates. On
 * acceptance, the supernode's own network address becomes this object's host, address and port,
 * the contacted candidate's address and port become the local address and port, and the subclass
 * is told through onFound.
 */
package com.selroria.common.dht.supernode;

import com.selroria.common.dht.Cleanup;
import com.selroria.common.nio.Connector;
import com.selroria.common.nio.relay.RelayMessage;
import com.selroria.common.nio.relay.RelayMessageFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;

import ow.a.c.a;
import ow.a.d_2;
import ow.id.IDAddressPair;

/**
 * how to locate an external supernode.
 */
public abstract class SupernodeSearch extends AbstractAddress implements ExternalMappingInfo {
    protected final IDAddressPair localPair;
    protected final Connector connector;
    /**
     * Payload attached to every relay request built by newRelayRequest.
     */
    private final byte[] relayData;
    protected final int relayTimeout;
    /**
     * Set only when a supernode accepts; isEnabled reports it.
     */
    protected boolean found = false;
    protected IDAddressPair supernodePair;
    protected InetAddress supernodeAddress = null;
    protected int supernodePort;
    
    /**
     * When false, alternatives named in refusals are not queued, so only the initial candidates
     * are tried.
     */
    protected boolean acceptingCandidates = true;

    /**
     * Uses AbstractAddress's no-argument constructor, so port, address and hostAddress stay unset
     * until a supernode accepts.
     */
    public SupernodeSearch(IDAddressPair pair, Connector connector, byte[] localInfo, int timeout) {
        this.localPair = pair;
        this.connector = connector;
        this.relayData = localInfo;
        this.relayTimeout = timeout;
    }

    public boolean isAcceptingCandidates() {
        return this.acceptingCandidates;
    }

    public void setAcceptingCandidates(boolean accept) {
        this.acceptingCandidates = accept;
    }

    protected abstract List findCandidates();

    protected abstract String getSourceName();

    protected abstract void onFound(IDAddressPair supernode, d_2 socketAddress);

    public boolean isAvailable() {
        boolean status = false;

        logInfo("Attempting to establish a supernode external address from " + getSourceName() + ".");

        // findCandidates must return a non-null list, since size is called on it directly; an
        // empty list ends the search with false.
        List candidates = findCandidates();
        if (candidates.size() <= 0) {
            logInfo("No supernode candiates found.");
            return false;
        }

        // One request message is built and reused for every candidate.
        RelayMessage relayRequest = newRelayRequest();
        LinkedList pending = new LinkedList();
        {
            // Addresses already asked, so a candidate named again as an alternative is skipped;
            // membership uses the equals and hashCode of the address class.
            Set history = new HashSet();

            Iterator it = candidates.iterator();
            a next;
            // The list is known to be non-empty, so the first element is taken directly; the loop
            // ends on acceptance or when no next candidate is left.
            for (a addr = (a) it.next(); addr != null; addr = next) {
                // check if the next address is accessible.
                logDebug("Request relay on " + addr);
                if (requestRelay(relayRequest, addr, pending)) {
                    status = true;

                    break;
                } else {
                    history.add(addr);
                    String nextAdd = null;
                    next = null;
                    // Polls alternatives from the front of pending, skipping entries that fail to
                    // parse, are special addresses or are already in history; site-local entries
                    // are accepted.
                    while ((next == null) || history.contains(next)) {
                        nextAdd = (String) pending.poll();
                        if (nextAdd == null) {
                            next = null;
                            break;
                        }

                        // Reset before parsing so that a continue re-enters the loop through the
                        // null test.
                        next = null;
                        try {
                            a candidate = new a(nextAdd);
                            if (AddressUtil.isSpecialAddress(candidate.getInetAddress())) {
                                // address issue, go to next one
                                logDebug(candidate.getInetAddress() + " is not a valid supernode host.");
                                continue;
                            }
                            next = candidate;
                        } catch (UnknownHostException e) {
                            // invalid host address, go to next pending
                            logDebug(nextAdd + " is invalid.");
                            continue;
                        }
                    }

                    // Pending is exhausted, so the search falls back to the initial iterator,
                    // skipping those already asked. Example: initial A and B, A refuses naming C
                    // and D; C is asked next, then D, then B. If both sources run out, next stays
                    // null and the method returns false.
                    if (next == null) {
                        // no more pending candidates.
                        // try the initial candidates
                        while (it.hasNext()) {
                            next = (a) it.next();
                            if (history.contains(next)) {
                                next = null;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return status;
    }

    protected RelayMessage newRelayRequest() {
        RelayMessage relayRequest = RelayMessageFactory.createRelayRequest(localPair);
        relayRequest.setPayload(this.relayData);
        return relayRequest;
    }

    /**
     * request a relay from the supernode at the specified socket address. Alternative
     * supernodes named by a node that refuses the request are added to the pending list.
     *
     * @param relayRequest the relay request to send to the supernode at the end of the socketAddress
     * @param candidateRelay the candidate relay
     * @param pending the list to add the addresses of alternative supernodes to
     * @return true if the supernode accepted the relay request
     */
    protected boolean requestRelay(RelayMessage relayRequest, d_2 candidateRelay, LinkedList pending) {
        RelayMessage reply = null;

        try {
            // An IOException is logged and leaves reply null, which makes the method return false.
            reply = (RelayMessage) connector.request(candidateRelay.getSocketAddress(), relayRequest, relayTimeout);
        } catch (IOException e) {
            log(Level.ERROR, "Failed to request relay on " + candidateRelay, e);
        }

        if (reply != null) {
            if (reply.getTag() == RelayMessage.ACCEPTED) {
                IDAddressPair pair = (IDAddressPair) reply.getSupernode();
                // An ACCEPTED reply without a supernode pair is treated like a failure and falls
                // through to false.
                if (pair != null) {
                    logInfo("Found supernode: " + pair + " at " + candidateRelay);

                    this.supernodePair = pair;
                    this.found = true;
                    // The contacted candidate's address and port are kept apart from the supernode
                    // pair's own network address below; getLocalAddress and getLocalPort return
                    // them.
                    this.supernodeAddress = candidateRelay.getInetAddress();
                    this.supernodePort = candidateRelay.getPort();

                    // parse supernode state
                    {
                        // The pair's network address must be of the class a, or the cast throws
                        // ClassCastException.
                        final a addr = (a) pair.getNetworkAddress();
                        hostAddress = addr.getHostAddress();
                        address = addr.getInetAddress();
                        port = addr.getPort();
                    }

                    onFound(pair, candidateRelay);

                    return true;
                }
            } else if (RelayMessage.REFUSED == reply.getTag()) {
                try {
                    // relay request was not honored, retrieve the message
                    // from the server
                    logDebug("Relay request unseccessful on " + candidateRelay + ": " + reply.getErrorMessage());

                    if (this.acceptingCandidates) {
                        String[] altAddr = reply.getAlternatives();
                        if ((altAddr != null) && (altAddr.length > 0)) {
                            // Walking backwards with addFirst keeps the reply's order at the front
                            // of pending: alternatives X and Y on a pending list holding Z give X,
                            // Y, Z.
                            for (int i = altAddr.length - 1; i >= 0; i--) {
                                String alternative = altAddr[i];
                                pending.addFirst(alternative);
                                logDebug("Added as a supernode candidate: " + alternative);
                            }

                            return false;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the refusal is only logged, and the method
                    // returns false.
                    logFailure("FIXME: ", e);
                }
            }
        }

        return false;
    }

    /**
     * Returns the supernode's port after a successful search, and 0 before one.
     */
    public int getPort() {
        return this.port;
    }

    public boolean isReachable() {
        // A supernode address is never reported as directly reachable.
        return false;
    }

    public boolean isEnabled() {
        return this.found;
    }

    public IDAddressPair getAddressPair() {
        return supernodePair;
    }

    public InetAddress getLocalAddress() {
        return this.supernodeAddress;
    }

    public int getLocalPort() {
        return this.supernodePort;
    }

    public Cleanup getRemovalTask() {
        return null;
    }
}
