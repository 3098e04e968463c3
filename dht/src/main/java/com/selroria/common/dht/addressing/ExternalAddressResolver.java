/*
 * Works out the address and port under which this node can be reached, writing results into a
 * shared MutableNodeInfo sink. setLocalAddress must run first: it picks the internal address from
 * a bind hostname or a detector and stores it in the sink. resolveExternal then tries strategies
 * in a fixed order (configured hint, internal address, UPnP mapping, multicast supernode search,
 * bootstrap lookup) and stops at the first one that is available with a non-null address.
 * applyStrategyResult copies the winner's address, port, reachability, checker and optional
 * removal task out; if no strategy wins, a DHTBootException is thrown.
 */
package com.selroria.common.dht.addressing;

import com.selroria.common.dht.CancellationToken;
import com.selroria.common.dht.Cleanup;
import com.selroria.common.dht.DHTBootException;
import com.selroria.common.dht.DHTConnectionAbortException;
import com.selroria.common.dht.MutableNodeInfo;
import com.selroria.common.dht.supernode.BindAddress;
import com.selroria.common.dht.supernode.BootstrapSearch;
import com.selroria.common.dht.supernode.ExternalAddress;
import com.selroria.common.dht.supernode.ExternalMappingInfo;
import com.selroria.common.dht.supernode.HostRegistry;
import com.selroria.common.dht.supernode.InternalAddress;
import com.selroria.common.dht.supernode.InternalAddressDetector;
import com.selroria.common.dht.supernode.MulticastSupernodeFinder;
import com.selroria.common.dht.supernode.UPnPPortMapper;
import com.selroria.common.nio.MessageBuffer;
import com.selroria.common.util.StringUtil;

import java.net.InetAddress;
import java.util.List;

import org.apache.log4j.Logger;

import ow.id.IDAddressPair;

public class ExternalAddressResolver {
    private static final Logger logger = Logger.getLogger(ExternalAddressResolver.class);

    /**
     * When true, stages 4 and 5 of resolveExternal are skipped.
     */
    private final boolean natDisabled;

    private final boolean allowHolePunch;

    private final boolean allowUdpStrategy;

    private final boolean allowLookupStrategy;

    /**
     * May be null; a null context also disables stages 4 and 5.
     */
    private final ExternalAddressContext externalInfo;

    /**
     * Shared result holder: setLocalAddress fills its internal fields, which stages 2 and 3 read,
     * and applyStrategyResult fills its external fields.
     */
    private final MutableNodeInfo addressSink;


    /**
     * Passes natDisabled true and a null context, so only stages 1 to 3 can run and the UDP and
     * lookup flags have no effect.
     */
    public ExternalAddressResolver(boolean allowHolePunch,
                                   boolean allowUdpStrategy, boolean allowLookupStrategy,
                                   MutableNodeInfo addressSink) {
        this(true, allowHolePunch, allowUdpStrategy, allowLookupStrategy, null,
             addressSink);
    }

    public ExternalAddressResolver(boolean natDisabled, boolean allowHolePunch,
                                   boolean allowUdpStrategy,
                                   boolean allowLookupStrategy, ExternalAddressContext externalInfo,
                                   MutableNodeInfo addressSink) {
        this.natDisabled = natDisabled;
        this.allowHolePunch = allowHolePunch;
        this.allowUdpStrategy = allowUdpStrategy;
        this.allowLookupStrategy = allowLookupStrategy;
        this.externalInfo = externalInfo;
        this.addressSink = addressSink;
    }

    /**
     * Returns true only when the strategy is available and applyStrategyResult accepts it; an
     * unavailable strategy is neither applied nor checked for cancellation, and is logged as
     * unsuccessful.
     */
    private boolean tryStrategy(ExternalStrategy strategy, List cleanupTasks, CancellationToken cancelled) {
        assert (strategy != null);

        if (strategy.isAvailable()) {
            checkCancelled(cancelled);

            if (applyStrategyResult(strategy, cleanupTasks)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Strategy \"" + strategy.getName() +
                                 "\" succeeded.");
                }

                return true;
            }
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("Strategy \"" + strategy.getName() +
                         "\" unsuccessful.");
        }

        return false;
    }

    /**
     * Fails, leaving the sink untouched, only when the address is null; otherwise every later
     * write happens and it returns true, so an available strategy with an address always wins.
     */
    private boolean applyStrategyResult(ExternalStrategy strategy, List cleanupTasks) {
        InetAddress address = strategy.getInetAddress();
        if (address == null) {
            logger.warn("Strategy \"" + strategy.getName() + "\": null self publc ip");
            return false;
        }
        int port = strategy.getPort();

        /** first set firewall flag according to mapping strategy result */
        addressSink.setFirewalled(!strategy.isReachable());
        
        /** second set relay address info if available */
        if (strategy instanceof ExternalMappingInfo) {
            // Only mapping strategies carry relay data; the sink's public address and port are
            // taken from the mapping's local address and port.
            ExternalMappingInfo mappingInfo = (ExternalMappingInfo) strategy;
            addressSink.setRelayed(mappingInfo.isEnabled());
            addressSink.setPublicAddress(mappingInfo.getLocalAddress());
            addressSink.setPublicPort(mappingInfo.getLocalPort());
        }

        // The removal task goes into the caller's list so whatever the strategy set up can be
        // undone later; a null task adds nothing.
        Cleanup removalTask = strategy.getRemovalTask();
        if (removalTask != null) {
            cleanupTasks.add(removalTask);
        }

        addressSink.setExternalAddress(address);
        addressSink.setExternalPort(port);
        addressSink.setExternalChecker(strategy.getAddressChecker());
        return true;
    }

    /**
     * Because each stage returns on success, at most one strategy's removal task is added to
     * cleanupList per call. Each stage first checks the token, so a cancellation throws
     * DHTConnectionAbortException between stages.
     */
    public void resolveExternal(IDAddressPair bindAddress, String externalAddressHint,
                                int minimumPort, int portWindow, int p2pPort,
                                List cleanupList, CancellationToken cancelled) {
        /** stage 1 */
        checkCancelled(cancelled);
        // A null or empty hint skips stage 1 entirely.
        if (externalAddressHint != null && externalAddressHint.length() > 0) {
            // A configured external address takes priority over every detected address.
            if (tryStrategy(new ExternalAddress(externalAddressHint, p2pPort), cleanupList,
                            cancelled)) {
                return;
            }
        }

        /** stage 2 */
        checkCancelled(cancelled);
        // Uses the internal address that setLocalAddress stored, so that must be called first.
        if (tryStrategy(new InternalAddress(addressSink.getInternalAddress(),
                                            addressSink.getInternalPort()), cleanupList, cancelled)) {
            return;
        }

        /** stage 3 */
        checkCancelled(cancelled);
        if (allowHolePunch) {
            // Node id string handed to the UPnP mapper, derived from the bind address rather than
            // from the sink.
            String nodeId = StringUtil.toString(bindAddress.sz(), 20);
            if (tryStrategy(new UPnPPortMapper(addressSink.getInternalAddress(),
                                               addressSink.getInternalPort(),
                                               minimumPort,
                                               portWindow,
                                               p2pPort,
                                               nodeId,
                                               false), cleanupList, cancelled)) {
                return;
            }
        }

        /** stage 4 */
        checkCancelled(cancelled);
        if (!natDisabled && externalInfo != null) {
            // One buffer and signature are fetched per call and shared by stages 4 and 5; a null
            // buffer skips both stages.
            MessageBuffer buffer = externalInfo.createBuffer();
            byte[] signature = externalInfo.getMessageSignature();
            if (allowUdpStrategy && buffer != null) {
                if (tryStrategy(new MulticastSupernodeFinder(bindAddress,
                                                             buffer,
                                                             signature, 6000), cleanupList,
                                cancelled)) {
                    return;
                }
            }

            /** stage 5 */
            checkCancelled(cancelled);
            if (allowLookupStrategy && buffer != null) {
                if (tryStrategy(new BootstrapSearch(bindAddress,
                                                    buffer,
                                                    signature,
                                                    20000,
                                                    externalInfo.getAddressList()), cleanupList, cancelled)) {
                    return;
                }
            }
        }

        /** Catch all failure. */
        throw new DHTBootException("Unable to determine external address: " +
                                   "External Addressing Strategies exhausted.");
    }

    /**
     * Prefers a BindAddress on the given hostname; a null or empty hostname, or one that is
     * unavailable, falls back to InternalAddressDetector with the same port arguments. Throws
     * DHTBootException if neither is available, leaving the sink unchanged.
     */
    public void setLocalAddress(String hostname, int port, int portRange, int preferredPort) {
        /** set address with bind address */
        ExternalStrategy localSelector = null;

        boolean available = false;

        if (hostname != null && hostname.length() > 0) {
            localSelector = new BindAddress(hostname, port, portRange, preferredPort);

            available = localSelector.isAvailable();
        }

        if (!available) {
            /** try default internal address */
            localSelector = new InternalAddressDetector(port, portRange, preferredPort);

            if (!localSelector.isAvailable()) {
                throw new DHTBootException(
                        "Unable to set local address: Address strategies exhausted.");
            }
        }

        assert (localSelector != null);

        addressSink.setInternalAddress(localSelector.getInetAddress());
        addressSink.setInternalPort(localSelector.getPort());
        addressSink.setInternalChecker(localSelector.getAddressChecker());
    }

    /**
     * DHTConnectionAbortException is unchecked, since no throws clause is declared, so it unwinds
     * straight through tryStrategy and resolveExternal.
     */
    private static void checkCancelled(CancellationToken cancelled) {
        // The token must not be null.
        if (cancelled.isCancelled()) {
            throw new DHTConnectionAbortException();
        }
    }

    /**
     * Static hook that records the address in HostRegistry; it touches no resolver instance.
     */
    public static void registerRelayAddress(String address) {
        HostRegistry.recordHost(address);
    }
}
