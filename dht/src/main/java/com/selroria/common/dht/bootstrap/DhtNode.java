package com.selroria.common.dht.bootstrap;

import com.selroria.common.crypto.CertificateService;
import com.selroria.common.dht.BootstrapSource;
import com.selroria.common.dht.Cleanup;
import com.selroria.common.dht.CancellationToken;
import com.selroria.common.dht.DHTBootException;
import com.selroria.common.dht.DHTConnectionAbortException;
import com.selroria.common.dht.DhtApi;
import com.selroria.common.dht.DhtApplication;
import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.IDHTPeerAddress;
import com.selroria.common.dht.NodeConfig;
import com.selroria.common.dht.NodeInfo;
import com.selroria.common.dht.Notifier;
import com.selroria.common.dht.OnlineDht;
import com.selroria.common.dht.addressing.ExternalAddressResolver;
import com.selroria.common.dht.supernode.AddressUtil;
import com.selroria.common.dht.rpc.HealthChecker;
import com.selroria.common.dht.message.MessageFactory;
import com.selroria.common.dht.message.MessageTags;
import com.selroria.common.dht.message.PeerMessage;
import com.selroria.common.dht.message.PeerMessagePayload;
import com.selroria.common.dht.message.PeerMessageProcessor;
import com.selroria.common.nio.ChannelFactory;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.MessageProcessor;
import com.selroria.common.nio.NioChannel;
import com.selroria.common.nio.NioService;
import com.selroria.common.nio.relay.client.ClientRelaySender;
import com.selroria.common.nio.relay.client.RelayClient;
import com.selroria.common.nio.relay.client.RelayConnectionStatus;
import com.selroria.common.nio.relay.client.RelayTransport;
import com.selroria.common.nio.relay.server.RelayAddressRegistry;
import com.selroria.common.nio.relay.server.RelayServer;
import com.selroria.common.nio.relay.server.ServerRelaySender;
import com.selroria.common.nodeid.UnifiedID;
import com.selroria.common.util.StringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import lombok.SneakyThrows;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ow.id.IDAddressPair;

/**
 * DHT node that sets up the connectivity around the underlying DHT:
 * <ul>
 *   <li>Setting up NIO message handling for peer messages
 *   <li>Resolving the internal and external addresses of the node
 *   <li>Supernode relaying for nodes that cannot be reached directly
 *   <li>Bootstrapping into the DHT, peer messaging and listing operations
 * </ul>
 */
public class DhtNode implements DhtApi, Notifier {
    /** Logger **/
    static final Logger logger =  Logger.getLogger(DhtNode.class);

    /** Application to disconnect on a fatal error; may be null **/
    private final DhtApplication application;
        
    /** DHT node database connect string **/
    private final String dbUrl;
    
    /** Initial node configuration from prior to startup **/
    final NodeConfig config;

    /** True while the DHT node is being started */
    private boolean starting;
    
    /** Flag to indicate whether or not the DHT is setup and ready for message passing **/
    private boolean ready;

    /** The underlying implementation of the DHT **/
    private ow.dht.a dht;

    /** Store for publishing and searching listings */
    private com.selroria.common.dht.bp.impl.ListingManager bpStore;
    
    /** The peer address obtained when bootstrapping **/
    private IDHTPeerAddress peerAddress;

    /** Details of the local node as it relates to the DHT */
    private NodeInfoImpl localNode;
    
    /** Actions to perform at DHT shutdown or once the DHT is no longer available */
    private List closeActions = Collections.emptyList();

    /** Address of the default supernode, resolved on first use **/
    private static String cachedSupernode = null;
    
    /**
     * Constructor.
     * @param config The configuration to use in bootstrapping.
     */
    public DhtNode(NodeConfig config) {
        this(null, "jdbc:derby:DB", config);
    }
    
    /**
     * Constructor.
     * @param application            the DHT application to callback on error etc.
     * @param dbUrl                  the database url to use when starting up the DHT
     * @param config                 the configuration to use in bootstrapping
     */
    public DhtNode(DhtApplication application, String dbUrl, NodeConfig config) {
        this.application = application;
        this.dbUrl = dbUrl;
        this.config = config;
        
        reset(false);
    }

    /**
     * Utility method to initialize and reset the internal variables of the DHT
     * in preparation for its restart.
     */
    private void reset(boolean sgPrivCert) {
        // Make sure we have no existing DHT.
        dht = null;
        // Reset node state
        localNode = null;
        closeActions = Collections.emptyList();
        peerAddress = null;
        bpStore = null;
        // Reset flags
        ready = false;
        clearStarting();
    }

    /**
     * Accessor to determine if the DHT node is starting.
     * @return true while the DHT node is being started; false otherwise.
     */
    final synchronized boolean isStarting() {
        return starting;
    }
    
    /**
     * Mark the DHT as being in the process of starting up.
     * @param state                              the local node state of the DHT
     */
    private synchronized void markStarting(NodeInfoImpl state) {
        // The state is not stored here. Only the flag is set, and localNode is published later by
        // setState.
        starting = true;
    }
    
    /**
     * Abort the starting up of the DHT due to some error.
     */
    private synchronized void abortStart() {
        clearStarting();
    }

    /**
     * Clear the starting attribute.
     */
    private void clearStarting() {
        starting = false;
    }

    private synchronized void setState(ow.dht.a dht, 
                                       NodeInfoImpl nodeState,
                                       List closeActions,
                                       IDHTPeerAddress peerAddress,
                                       com.selroria.common.dht.bp.impl.ListingManager store) {
        this.dht = dht;
        this.localNode = nodeState;
        this.closeActions = closeActions;
        this.peerAddress = peerAddress;
        this.bpStore = store;
        // Done.
        ready = true;
        clearStarting();
    }

    /**
     * Accessor to acquire the peer address obtained when bootstrapping.
     * @return the peer address of the DHT; null if unavailable
     */
    final synchronized IDHTPeerAddress getPeerAddress() {
        return peerAddress;
    }
    
    /** 
     * Returns an Array of IDHTPeerAddress representing the peers known 
     * to the local node. The array may be empty. 
     * @return array of peers or empty
     */
    public final IDHTPeerAddress[] getPeers() {
        // Check if we have a DHT.
        ow.dht.a dht;
        // The field is copied under the lock, and the slower peer lookup then runs without holding
        // the monitor.
        synchronized (this) {
            dht = this.dht;
        }
        if(dht != null) {
            // Get known peers from the DHT.
            IDHTPeerAddress[] peers = dht.bG().jA().ij();
            // The shuffle spreads load across the known peers instead of always handing out the
            // same one first. Arrays.asList writes through to the array, and toArray copies the
            // shuffled order out.
            if (peers.length > 0) {
                List peerlist = Arrays.asList(peers);
                Collections.shuffle(peerlist);
                peers = (IDHTPeerAddress[]) peerlist.toArray(new IDHTPeerAddress[peerlist.size()]);
            } else {
                // No peers; try to return ourself at least.
                IDHTPeerAddress me = getPeerAddress();
                if(me != null) {
                    peers = new IDHTPeerAddress[] { me };
                }
            }
            return peers;
        } else {
            // When there is no DHT, a fresh empty array is returned rather than null, so callers
            // can iterate over the result without a check.
            return new IDHTPeerAddress[0];
        }
    }

    /**
     * Stop the DHT node and run its close actions.
     */
    public void stop() {
        if(logger.isDebugEnabled()) {
           logger.debug(new StringBuilder()
            .append("Stopping DHT node.")
            .toString());
        }

        boolean cleanup = true;
        ow.dht.a dht;
        List closeActions;
        synchronized (this) {
            // Decide if we want to cleanup or not.
            if(starting && this.dht == null) {
                cleanup = false;
            }
            // Grab the DHT and actions, and reset.
            dht = this.dht;
            closeActions = this.closeActions;
            // reset is called while holding the lock, so the node is seen as not ready and without
            // a DHT before the slow close actions run outside the lock.
            reset(false);
        }

        // Run the close actions.
        if(cleanup) {
            // The close actions and the DHT are stopped outside the monitor, so a blocking
            // Cleanup.close cannot hold up callers of isReady or getPeerAddress.
            runCloseActions(dht, closeActions);
        }
    }
    
    /**
     * Called in the event of a fatal error in the DHT. This method
     * disconnects the application if there is one, else stops the node.
     * @param message the error message to report
     */
    public void onFatalError(String message) {
        if(logger.isInfoEnabled()) {
            logger.info(new StringBuilder()
                .append("stopping on fatal error: ")
                .append(message)
                .toString());
        }
        if(application != null) {
            application.disconnect();
            if(logger.isDebugEnabled()) {
               logger.debug("DHT Appl disconnection called.");
            }
        } else {
            stop();
            if(logger.isDebugEnabled()) {
               logger.debug("DHT node stop called.");
            }
        }
    }
    
    /**
     * Run the custom close actions (and the DHT close if necessary).
     * @param dht                        the underlying DHT to be stopped
     * @param closeActions               the list of close actions
     */
    private static void runCloseActions(ow.dht.a dht, List closeActions) {
        
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder()
             .append("(Disconnect) Setting cancelled, Processing ")
             .append(closeActions.size())
             .append(" close actions.")
             .toString());
        }

        // Perform close actions.
        Iterator iter = closeActions.iterator();
        while(iter.hasNext()) {
            Cleanup action = (Cleanup) iter.next();
            if(logger.isDebugEnabled()) {
               logger.debug(new StringBuilder()
                 .append("(Disconnect) Performing ")
                 .append(action.getDescription())
                 .toString());
            }
            action.close();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder()
             .append("(Disconnect) Completed ")
             .append(closeActions.size())
             .append(" close actions.")
             .toString());
        }
        // The list is cleared after the run, so the same actions are not executed a second time.
        // This needs a mutable list, and the ArrayList built by start is one. The emptyList set by
        // reset is immutable, so clearing it would throw.
        closeActions.clear();

        // Stop.
        if(dht != null) {
            dht.stop();
            if(logger.isInfoEnabled()) {
                logger.info("DHT node stopped.");
            }
        }
    }

    /**
     * Accessor to acquire the private key from the node configuration.
     * @return the private key bytes; may be null
     */
    public byte[] getPrivateKey() {
        return config.getPrivateKey();
    }
    
    /**
     * Accessor to get the node ID from a public certificate in use by the DHT.
     * @param certBytes the certificate to be used
     * @return the ID taken from the certificate's subject CN
     */
    private static UnifiedID nodeIdFromCert(byte[] certBytes) {
        try {
            String name = extractNodeName(certBytes);
            UnifiedID nodeId = UnifiedID.parse(name);
            if(logger.isDebugEnabled()) {
                logger.debug(new StringBuilder()
                 .append("Node ID is ")
                 .append(nodeId)
                 .toString());
            }
            return nodeId;
        } catch(Exception ex) {
            throw new DHTBootException("Unable to set node id", ex);
        }            
    }
    
    /**
     * Start the DHT node: resolve its addresses, set up the message handlers,
     * create the DHT and bootstrap it.
     * @param cancel                    cancellation token to check if the 
     *                                     connection attempt to the DHT is 
     *                                     terminated
     */
    public void start(com.selroria.common.dht.CancellationToken cancel) {
        // A certificate is required, because the node ID is taken from it, and the check happens
        // before any state changes.
        if (config.getNodeCertificate() == null) {
            throw new DHTBootException("Node Id is unavailable.");
        }
        
        // Local node state, filled in during startup
        final NodeInfoImpl state = new NodeInfoImpl();
        
        // Mark the node as starting.
        markStarting(state);
        
        // Build the cancellation checker
        final CancellationChecker checker = new CancellationChecker(this, cancel);

        if (logger.isDebugEnabled()) {
            logger.debug("Main DHT node starting.");
        }
        
        //
        // Install the DHT database, first
        //
        com.selroria.common.dht.derby.DhtDatabaseService
        .install(dbUrl);

        ow.dht.a dht = null;
        
        // Start the DHT node and bootstrap
        final List closeActions = new ArrayList();
        try {
            // Extract information we will need for the DHT.
            com.selroria.common.dht.routing.SelroriaDhtConfig config = com.selroria.common.dht.routing.DhtNodeFactory.createConfig();
            
            //
            // Figure out what address to use based on connectivity of the DHT node.
            //
            
            final ExternalAddressResolver addressResolver;

            if (this.config.isRootNode()) {
                // Root DHT Node
                addressResolver = new ExternalAddressResolver(
                        this.config.getBindHost(),
                        this.config.isPublicNode(),
                        true,
                        state);
            } else {
                // Non-Root DHT Node
                StrategyContext sc = new StrategyContext(this, config);
                addressResolver = new ExternalAddressResolver(false,
                                this.config.getBindHost(),
                                this.config.isPublicNode(),
                                true,
                                sc,
                                state);
            }

            // Prepare the internal address to use.
            checkCancelled(checker);
            if (logger.isDebugEnabled()) {
                logger.debug("Starting to determine internal address.");
            }
            // The internal address must be resolved first, because the internal pair built below
            // reads it from state.
            addressResolver.setLocalAddress(this.config.getLocalAddress(),
                    24250,
                    500,
                    24250);

            // Extract the node id
            checkCancelled(checker);
            UnifiedID nodeID = nodeIdFromCert(this.config.getNodeCertificate());
            state.setNodeId(nodeID);

            // Establish the internal socket address for the DHT
            final IDAddressPair internalIdAddressPair = 
                new IDAddressPair(nodeID, new ow.a.c.a(state.getInternalAddress(), state.getInternalPort()));
            // The internal pair is stored before external resolution, because resolveExternal
            // receives it to work out the public address.
            state.setInternalPair(internalIdAddressPair);                        

            checkCancelled(checker);
            if (logger.isDebugEnabled()) {
                logger.debug(new StringBuilder()
                    .append("Obtained DHT node internal address:")
                    .append(internalIdAddressPair)
                    .toString());
            }
            
            // Determine the external address for the DHT. This may be firewalled.
            addressResolver.resolveExternal(internalIdAddressPair,
                    this.config.getExternalAddressHint(),
                    24250,
                    500,
                    state.getInternalPort(), closeActions, checker);
            
            // Establish the external socket address for the DHT
            final IDAddressPair externalIdAddressPair = 
                new IDAddressPair(nodeID, new ow.a.c.a(state.getExternalAddress(), state.getExternalPort()));
            state.setExternalPair(externalIdAddressPair);
            // The signature covers the external pair. The certificate and signature are attached
            // afterwards, so they are not part of what is signed.
            byte[] signature = AddressSigner.signAddress(this.config.getPrivateKey(), externalIdAddressPair);
            externalIdAddressPair.setCertificate(this.config.getNodeCertificate());
            externalIdAddressPair.setSignature(signature);
            if(logger.isDebugEnabled()) {
                logger.debug(new StringBuilder()
                    .append("Obtained DHT node external address: ")
                    .append(externalIdAddressPair)
                    .toString());
            }
            reportAddress(this.config.getBootstrapSource(),
                    AddressUtil.hostPortOf(externalIdAddressPair.getNetworkAddress()));
            
            // Holder for the supernode relay client, if one is created.
            final RelayClient relayClient[] = new RelayClient[1];
           
            // Set up the message handlers for the DHT
            try {
                setupMessageHandlers(config,
                                     state,
                                     relayClient,
                                     closeActions);
            } catch (Exception ex) {
                throw new DHTBootException("Error initializing message handlers.", ex);
            }
            
            //
            // Instantiate the actual DHT node
            //
            
            if(logger.isDebugEnabled()) {
                logger.debug(new StringBuilder()
                    .append("Starting DHT Node as ")
                    .append(internalIdAddressPair)
                    .append("//")
                    .append(externalIdAddressPair.getNetworkAddress())
                    .toString());
            }
            
            dht = createDht(config, state);
            
            if(logger.isInfoEnabled()) {
                logger.info(new StringBuilder()
                  .append("DHT node started at ")
                  .append(internalIdAddressPair)
                  .append("//")
                  .append(externalIdAddressPair.getNetworkAddress())
                  .toString());
            }

            IDHTPeerAddress peerAddress = null;
            
            checkCancelled(checker);
            
            // root or non-root ...
            if(this.config.isRootNode()) {
                if(logger.isInfoEnabled()) {
                    logger.info("This node will be a Root Node.");
                }
            } else {
                if(logger.isInfoEnabled()) {
                    logger.info("This node will join DHT via bootstrapping...");
                }
                try {
                    if (state.isRelayed()) {
                        try {
                            peerAddress = bootstrapFromSupernode(
                                    dht,
                                    state.getPublicAddress(),
                                    state.getPublicPort(),
                                    closeActions,
                                    this.config.getBootstrapSource(), 
                                    relayClient[0],
                                    checker);

                        } catch(DHTBootException ex1) {
                           // The supernode's host:port is handed to HostRegistry.recordHost before
                           // the failure is rethrown, so startup still fails.
                           com.selroria.common.dht.supernode.HostRegistry.recordHost(
                                   state.getPublicAddress().getHostAddress() + ":" + state.getPublicPort());
                           throw ex1;
                        }
                    } else {
                        String ownHost = null;

                        // The node's own external host is passed only when it differs from the
                        // internal one. bootstrapFromNodes then skips bootstrap entries that point
                        // back at this node.
                        if (!externalIdAddressPair
                                .getHostAddress()
                                .equalsIgnoreCase(
                                        internalIdAddressPair.getHostAddress()))
                            ownHost = externalIdAddressPair.getHostAddress();
                        
                        peerAddress = bootstrapFromNodes(dht,
                                this.config,
                                state,
                                closeActions,
                                ownHost,
                                checker);
                    }
                } catch(DHTBootException | DHTConnectionAbortException ex1) {
                    // A DHTBootException or a cancellation abort is rethrown as it is, so the
                    // catch-all below does not wrap it.
                    throw ex1;
                } catch(Exception ex) {
                   throw new DHTBootException("Unable to start up the DHT.", ex);
                }
            }

            checkCancelled(checker);

            //
            // Setup the relay as necessary
            //
            addRelayTask(state, dht.bG().jz(), closeActions);
                        
            checkCancelled(checker);
            
            //
            // BP ...
            //
            
            // Initialize the BP system
            com.selroria.common.dht.bp.impl.ListingManager store =
                new com.selroria.common.dht.bp.impl.ListingManager(dht, 
                        config.getListingStore(), 
                        config.getEnabled());
            

            //
            // Start the discovery of peers
            //
            if(state.isSupernodeCandidate()) {
                if(this.config.isPublicNode()) {
                    try {
                        startMulticastAnnouncer(state, closeActions);
                    } catch(Exception ex) {
                        logger.warn("mcast error", ex);
                    }
                } 
            }
                        
            //
            // At this point, we should have a fully functional DHT node ...
            //

            checkCancelled(checker);

            // Every field is published together under one lock, and ready is set last. A reader
            // therefore never sees a DHT without its store, close actions and peer address.
            setState(dht, 
                     state, 
                     closeActions,
                     peerAddress,
                     store); 
        } catch(RuntimeException ex) {
            // A RuntimeException, such as the cancellation abort or a DHTBootException, is
            // rethrown unchanged after the starting flag is cleared and everything registered so
            // far is closed.
            abortStart();
            runCloseActions(dht, closeActions);
            throw ex;
        } catch(Throwable th) {
             // Checked exceptions and Errors reach this branch. The starting flag is cleared
             // first, then partial resources are released, and the cause is wrapped.
             abortStart();
             runCloseActions(dht, closeActions);
             throw new DHTBootException("CHECKME", th);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Node setup complete");
        }
    }

    /**
     * Add relay tasks as necessary
     * @param nodeState                  the local node information
     * @param messageHandler             messaging end of the DHT node to use 
     * @param closeActions               list of close actions to execute at 
     *                                   shut down
     */
    private void addRelayTask(
            NodeInfoImpl nodeState, 
            com.selroria.common.dht.owplus.OwPlusNode messageHandler, 
            List closeActions) {
        final HealthChecker healthChecker =
            createRelayTask(nodeState, messageHandler);        
        if (healthChecker != null) {
            closeActions.add(new MessagingHealthCleanup(this, healthChecker));
        }
    }

    /**
     * Create a relay task to manage health checking
     * @param nodeState                  the local node information
     * @param messageHandler             messaging end of the DHT node to use 
     * @return the task; may be null
     */
    private HealthChecker createRelayTask(NodeInfoImpl nodeState, com.selroria.common.dht.owplus.OwPlusNode messageHandler) {
        HealthChecker ret = null;
        
        // Health checking starts only if the node has an internal or external address checker.
        if ((nodeState.getInternalChecker() != null)
                || (nodeState.getExternalChecker() != null)) {
            
            // Start up health checking
            ret = new HealthChecker(this, 
                    nodeState.getInternalChecker(),
                    nodeState.getExternalChecker(),
                    nodeState.getLocalPair(),
                    messageHandler.getRoutingService(),
                    messageHandler);
            
            com.selroria.common.thread.ThreadService.getInstance().submit(ret);                        
        }        

        return ret;
    }

    /**
     * Initialize and register the message channels used by the DHT
     * @param config                     the DHT configuration
     * @param nodeInfo                   the local node information
     * @param relayClients               the array used to contain 
     *                                     the supernode relay client.
     * @param closeActions               list of close actions to execute at 
     *                                   shut down
     */
    private void setupMessageHandlers(com.selroria.common.dht.routing.SelroriaDhtConfig config,
            NodeInfo nodeInfo,
            RelayClient[] relayClients,
            List closeActions) {

        // The relay client array must hold exactly one slot, which is filled only in the relayed
        // branch.
        assert (relayClients != null && relayClients.length == 1);
        
        // Get the signature parameters used to sign messages.
        byte[] signature = createSignature(config.sT(), 
                config.sU());

        // This handler deals with processing the message once it arrives from
        // another peer. 
        MessageProcessor peerMessageHandler =
            new PeerMessageProcessor(nodeInfo.getLocalPair());
        
        // Unregister when the handler is shutdown
        NioChannel inbound =  
            ChannelFactory.create(peerMessageHandler, false);
        // The inbound channel's removal is registered first, so it is cleaned up even if setting
        // up the relay fails.
        closeActions.add(new ContentHandlerCleanup(this, inbound));
        
        if (nodeInfo.isSupernodeCandidate()) {
            // This is a supernode candidate ...
            if(logger.isDebugEnabled())
                logger.debug("Preparing a supernode");

            // This is a supernode ...
            final RelayAddressRegistry registry =
                new RelayAddressRegistry();
            final RelayServer relayServer = 
                new RelayServer(nodeInfo.getLocalPair(), 
                        registry);
            
            // Provide a callback on the relay's external address.
            relayServer.setListener(new RelayAddressLister(this));
            
            // Register the relay server
            NioService.getInstance().register(relayServer);

            // Sender that delivers peer messages arriving over a supernode
            // relay connection.
            if(logger.isDebugEnabled())
                logger.debug("Preparing a supernode message sender");

            final ServerRelaySender relayMessageHandler =
                new ServerRelaySender(nodeInfo.getLocalPair(), 
                         signature);

            // Register this sender
           NioService.getInstance().register(relayMessageHandler);

            // If the internal and external addresses differ, provide the
            // relay address to other nodes.
            if(!nodeInfo.getInternalAddress().equals(nodeInfo.getExternalAddress())) {
                relayMessageHandler.setHandler(
                        new RelayAddressProvider(this, nodeInfo));
            }
            
            // Prepare the relaying operations ...
            if(logger.isDebugEnabled())
                logger.debug("Preparing message handlers");
            
            // Handler for outbound relay messages
            NioService.getInstance().register(MessagePolicy.OUTBOUND, 
                    relayMessageHandler);
            
            // Handler for inbound relay messages from supernode relay client
            NioService.getInstance().register(MessagePolicy.INBOUND, 
                    relayMessageHandler);
            
            // Shutdown the servers ...
            closeActions.add(new RelayServerRemover(
                    this,relayServer, relayMessageHandler));

        } else if (nodeInfo.isRelayed()) {
            
            if(logger.isDebugEnabled()) {
                logger.debug("This node is not a supernode candidate," 
                       + " creating supernode relay client.");
            }
            
            // This is a lightweight node, create relay client.
            final RelayReadyHandler relayReadyHandler =
                new RelayReadyHandler(this, nodeInfo);
            final RelayConnectionStatus relayConnectionStatus =
                new RelayConnectionStatus();
            final InetSocketAddress relaySrvAddress = 
                new InetSocketAddress(nodeInfo.getPublicAddress(), 
                        nodeInfo.getPublicPort());
            
            final RelayTransport relayTransport =
                new RelayTransport();
            
            // Create the relay client
            final RelayClient relayClient = new RelayClient(nodeInfo.getLocalPair(),
                        relaySrvAddress, 
                        relayTransport, 
                        relayConnectionStatus);
            
            // The client is published to the caller, so that bootstrapFromSupernode can start it
            // after the bootstrap succeeds.
            relayClients[0] = relayClient;
            
            // Locate the relay server once the internal connection is up ...
            relayClient.setHandler(relayReadyHandler);
            
            // Register the relay client after any handlers
            NioService.getInstance().register(relayClient);
            
            ClientRelaySender relayMessageHandler =
                new ClientRelaySender(nodeInfo.getLocalPair(), 
                     relaySrvAddress,
                     signature,
                     relayConnectionStatus);
            
            // Register the sender.
            NioService.getInstance().register(relayMessageHandler);

            // Handle any relay registration issues ...
            relayMessageHandler.setHandler(relayReadyHandler);
            
            // Ready to transmit messages to the remote peer via the supernode
            // relay service.
            NioService.getInstance().register(MessagePolicy.OUTBOUND, 
                    relayMessageHandler);
            
            // Ready to receive messages from the remote peer via the supernode
            // relay service.
            NioService.getInstance().register(MessagePolicy.INBOUND, 
                    relayMessageHandler);

            // Close the relay client and its sender at shutdown.
            closeActions.add(new RelayClientRemover(
                    this,relayClients, relayMessageHandler));
        }
    }
    
    /**
     * Start the multicast announcer
     * @param nodeState                  the local node information
     * @param closeActions               the list of steps to execute for when the
     *                                      DHT service is shutdown
     */
    private void startMulticastAnnouncer(NodeInfo nodeState, 
            List closeActions) {
        // Start the UDP multicast beacon so that local small-scale discovery can
        // bootstrap.
        String mcastDiscovery = 
            AddressUtil.hostPortOf(nodeState.getExternalPair().getNetworkAddress());
        // The responder listens on multicast port 24250 (waking every 20 * 1000 = 20000 ms), and it
        // answers a discovery request with this node's external host:port.
        final MCListener mcastUdpBeacon = 
            new MCListener("239.255.024.250",
                    24250,
                    20 * 1000,
                    500,
                    4,
                    "Hello, Selroria!",
                    mcastDiscovery);        
        com.selroria.common.thread.ThreadService.getInstance().submit(mcastUdpBeacon);
        closeActions.add(new MCListenerCleanup(this, mcastUdpBeacon));
        
    }

    /**
     * Create the DHT node for the specified parameters.
     * @param config                     the configuration to use in bootstrapping
     * @param state                      the state to use in bootstrapping
     * @return the created DHT
     * @exception DHTBootException If the DHT node could not be instantiated.
     */
    private static ow.dht.a createDht(com.selroria.common.dht.routing.SelroriaDhtConfig config,
                                                    NodeInfo state) {
        try {
            // If creation fails, the cause's message is copied into the DHTBootException, but the
            // cause itself is not attached. The full stack trace is only logged here.
            return com.selroria.common.dht.routing.DhtNodeFactory.createDhtNode((byte) 1, (byte) 2, config, state);
        } catch(Exception ex) {
            logger.error("Instantiation of DHT failed.", ex);
            throw new DHTBootException("Instantiation of DHT failed." + ex.getMessage());
        }
    }
    
    /**
     * Bootstrap the DHT from the configured list of nodes; the first node
     * that answers is used.
     * @param dht                   The DHT implementation to be bootstrapped.
     * @param config                The configuration to use in bootstrapping
     * @param closeActions          container for services that must be shut down.
     * @param ownHost               own external address to skip; may be null.
     * @param cancel            reference to a flag checked to determine 
     *                              if bootstrapping should cease.
     * @return the peer address returned by the bootstrap node.
     */
    private static IDHTPeerAddress bootstrapFromNodes(final ow.dht.a dht,
            final NodeConfig config,
            final NodeInfo nodeState, 
            final List closeActions,
            final String ownHost,
            final com.selroria.common.dht.CancellationToken cancel) {
        // Grab the DHT if present.
        if(dht == null) {
            throw new DHTBootException("Unable to start up the DHT: Null DHT pointer.");
        }

        // Build a list of nodes to ping.
        final List nodes = DhtNode.buildBootstrapList(config.getBootstrapAddress(), config.getBootstrapSource());
        if(nodes == null || nodes.isEmpty()) {
            throw new DHTBootException("Unable to start up the DHT: No DHT node to bootstrap.");
        }
        
        // Ping nodes (first one that works).        
        final Iterator iter = nodes.iterator();
        // The candidates are tried in list order, so the explicitly configured address comes
        // before the dynamic ones. A failure on one entry is logged at debug level, and the loop
        // moves on to the next.
        while(iter.hasNext()) {
            String nodeURL = (String) iter.next();
            // Cancellation is checked for each candidate, outside the try, so the abort is not
            // swallowed by the catch below.
            checkCancelled(cancel);
            try {
                // Don't bootstrap from ourself.
                if(ownHost != null) {
                   try {
                       if(ownHost.equalsIgnoreCase(ow.a.a.a.bp(nodeURL).getHostName().toString())) {
                          // Only the bootstrap entry that names this node's own external host is
                          // skipped. If the entry cannot be parsed, the node still tries to
                          // contact it.
                          continue;
                       }
                   } catch(Exception ex) {
                       if(logger.isDebugEnabled()) {
                           logger.debug(new StringBuilder()
                              .append("Invalid Bootstrap address: ")
                              .append(nodeURL)
                              .toString(), ex);
                       }
                   }
                }                
                if(logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder()
                     .append("Contacting DHT node for bootstrapping at ")
                     .append(nodeURL)
                     .toString());
                }
                IDHTPeerAddress networkNodeAddress = dht.t(nodeURL);
                if(networkNodeAddress != null) {
                    if(logger.isDebugEnabled()) {
                       logger.debug(new StringBuilder()
                        .append("Successful DHT bootstrap from ")
                        .append(nodeURL)
                        .toString());
                    }
                    
                    // Setup the close actions.
                    closeActions.add(new DhtStopper(dht, config.getBootstrapSource()));

                    return networkNodeAddress;
                }
            } catch(Exception ex) {
                if(logger.isDebugEnabled()) {
                     logger.debug(new StringBuilder()
                        .append("No response from DHT node at ")
                        .append(nodeURL)
                        .toString(), ex);
                }
            }            
        }
        // This is reached when every candidate failed, was skipped, or returned null.
        throw new DHTBootException("Unable to start up the DHT: Not DHT bootstrap node found.");
    }

    /**
     * Bootstrap the DHT from a supernode and, on success, start the
     * supernode relay client.
     * @param dht                   the DHT implementation to be bootstrapped.
     * @param bootstrapHost         supernode address.
     * @param bootstrapPort         supernode port.
     * @param closeActions          container for services that must be shut down.
     * @param bootSource            the bootstrap source handed to the close action
     * @param relayClient           the relay client to start up if the bootstrap 
     *                                   is successful
     * @param cancel            reference to a flag checked to determine 
     *                              if bootstrapping should cease.
     * @return the peer address returned by the supernode.
     */
    private static IDHTPeerAddress bootstrapFromSupernode(final ow.dht.a dht,
        final InetAddress bootstrapHost,
        final int bootstrapPort,
        final List closeActions,
        final BootstrapSource bootSource,
        final RelayClient relayClient,
        final com.selroria.common.dht.CancellationToken cancel) {
        // Grab the DHT if present.
        if(dht == null) {
            throw new DHTBootException("Unable to start up the DHT: Null DHT pointer.");
        }

        if (bootstrapHost == null) {
            throw new DHTBootException("Unable to start up the DHT: Null supernode address.");            
        }

        if (relayClient == null) {
            throw new DHTBootException("Unable to start up the DHT: Null supernode client.");            
        }

        String rendezvousManagerURL = AddressUtil.toHostPort(bootstrapHost.getHostAddress(), bootstrapPort);       
        
        checkCancelled(cancel);
                    
        if(logger.isDebugEnabled()) {
            logger.debug("Bootstrapping from " + rendezvousManagerURL);
        }
        IDHTPeerAddress networkNodeAddress = null;
        try {
            // An unknown host and an interruption are turned into boot and abort exceptions. Other
            // checked exceptions from t pass through unchanged.
            networkNodeAddress = dht.t(rendezvousManagerURL);
        } catch(UnknownHostException uhe) {
            throw new DHTBootException("Unable to bootstrap from " + 
                rendezvousManagerURL + ": " + uhe.getMessage());                                     
        } catch (InterruptedException e1) {
            throw new DHTConnectionAbortException("Thread interrupted");
        }
        
        if(networkNodeAddress != null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Successful DHT bootstrap from " + 
                        rendezvousManagerURL);
            }
            // Setup the close actions.
            closeActions.add(new DhtStopper(dht, bootSource));

            // Start now ...
            if(logger.isDebugEnabled()) {
                logger.debug("[bootstrapping] starting supernode relay client.");
            }
            // The relay client is started only after the supernode has answered, and its closer is
            // registered right after it.
            relayClient.start();
            closeActions.add(new RelayClientCleanup(relayClient));
            
            return networkNodeAddress;
        } else {
            throw new DHTBootException("Unable to bootstrap from " + 
                    rendezvousManagerURL);            
        }
    }   
    
    /**
     * Check if an operation has been cancelled out.
     * @param cancel                    reference to the cancellation token
     * @exception DHTConnectionAbortException is thrown if the operation has been 
     *                                       cancelled
     */
    private static void checkCancelled(com.selroria.common.dht.CancellationToken cancel) {
        // The abort is unchecked, so it can escape from any step of start and reach the
        // RuntimeException handler there.
        if (cancel.isCancelled()) {
        	throw new DHTConnectionAbortException();
        }
    }
    
    /**
     * Send a message to a peer.  Note that the host and port supplied represent
     * the public external address for the peer.
     * @param peerId               the ID of the peer as a string
     * @param host                 the host to send to
     * @param port                 the port to use
     * @param message              the message payload
     * @return always null
     */
    @SneakyThrows
    public PeerMessagePayload sendMessageToHost(String peerId, 
            String host, 
            int port, 
            PeerMessagePayload message) {
        // Create the address.
        final IDAddressPair address =
            new IDAddressPair(
                    UnifiedID.parse(peerId),
                    new ow.a.c.a(InetAddress.getByName(host), port));         
        
        // Send it.
        return sendPeerMessage(address, message);
    }
    
    /**
     * Send a message between peers.
     * @param peerAddress               the address of the peer to which the 
     *                                     message is being sent
     * @param message                   the message payload to send
     * @return always null
     */
    @SneakyThrows
    public PeerMessagePayload sendPeerMessage(IDHTAddress peerAddress, 
                                                     PeerMessagePayload message) {
        // No reply payload is passed back to the caller.
        PeerMessagePayload returnPayload = null;
        
        // Generate message to peer
        final PeerMessage content =
            MessageFactory.createContent(getLocalAddressPair(), 
                                       (IDHTPeerAddress) peerAddress, 
                                       message);
      
        // Let's send the message
        PeerMessage reply = (PeerMessage) 
            NioService.getInstance().getSender().sendAndReceive(
                    peerAddress.getSocketAddress(), 
                    content, 
                    300 * 1000);

        // What does the receiving peer have to say?
        if (reply != null) {
            if (reply.getTag() == MessageTags.ACK_TAG) {            
                // Acknowledged
                if(logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder()
                        .append("Peer Message (")
                        .append(message.getSchema())
                        .append(",")
                        .append(StringUtil.toString(message,20))
                        .append(") to ")
                        .append(peerAddress)
                        .append(" was acknowledged by ")
                        .append(reply.getSourceAddress())
                        .toString());
                }
            } else if (reply.getTag() == MessageTags.NACK_TAG) {
                // Rejected!
                String errorMessage = (String) reply.getPayload();
                if (errorMessage != null) {
                    if (logger.isInfoEnabled()) {
                        logger.info(new StringBuilder()
                        .append("Peer Message (")
                        .append(message.getSchema())
                        .append(",")
                        .append(StringUtil.toString(message,20))
                        .append(") to ")
                        .append(peerAddress)
                        .append(" was refused for delivery by ")
                        .append(reply.getSourceAddress())
                        .append(" - ")
                        .append(errorMessage)
                        .toString());
                    }
                    // The IOException is unchecked in effect through @SneakyThrows, so callers see
                    // it without declaring it.
                    throw new IOException(
                          "Delivery of Peer Message (" + 
                          message.getSchema() + 
                          ") was refused - " + 
                          errorMessage);
                } else {
                    throw new IOException("Delivery of Peer Message may have failed at the remote (error unknown).");                         
                }
            } 
        }

        return returnPayload;
    }
    
    @SneakyThrows
    public OnlineDht getOnlineDht() {
        synchronized (this) {
            ow.dht.a ret = dht;
            com.selroria.common.dht.bp.impl.ListingManager store = bpStore; 
            // The node counts as online only when both the DHT and the listing store are set. Both
            // are published together in setState.
            if (ret != null && store != null) {
                return ret;
            } else {
                // This exception is thrown through @SneakyThrows even though IOException is
                // checked.
                throw new IOException("DHT node not online");
            }            
        }
    }

    @SneakyThrows
    private com.selroria.common.dht.bp.impl.ListingManager getBpStore() {
        synchronized (this) {
            ow.dht.a ret = dht;
            com.selroria.common.dht.bp.impl.ListingManager store = bpStore; 
            if (ret != null && store != null) {
                return store;
            } else {
                throw new IOException("DHT node not online");
            }            
        }
    }

    public void publishListing(UnifiedID userId, 
            com.selroria.common.dht.bp.Listing listing,
            com.selroria.common.crypto.Signer signer) {
        // Unlike the find and remove methods, this one lets the "not online" exception from
        // getBpStore propagate.
        getBpStore().publish(userId, listing, signer);
    }
    
    public void removeListing(UnifiedID userId, 
            com.selroria.common.dht.bp.Listing listing, 
            com.selroria.common.crypto.Signer signer) {
        // A failed removal, including the node being offline, is logged and swallowed. The
        // exception itself is not logged.
        try {
            getBpStore().remove(userId, listing, signer);
        } catch (Exception ex) {
            logger.warn("Error removing listing for " + userId);
        }
    }
    
    public List findListings(UnifiedID userId, 
            com.selroria.common.dht.bp.filter.ListingFilter filter) {
        assert filter != null;
        
        List ret = Collections.emptyList();
        // The "not online" IOException from getBpStore is also caught here. An offline node
        // therefore yields an empty list, not an error.
        try {
            ret = getBpStore().dip(userId, filter);
        } catch (IOException ioe) {
            com.selroria.common.nio.util.LogUtil.log(logger, Level.DEBUG, "Ignore BP dip I/O error", ioe);
            ret = Collections.emptyList();
        }
        
        return ret;
    }
    
    public List findListingsUpTo(UnifiedID userId, 
            com.selroria.common.dht.bp.filter.ListingFilter filter,
            int maxWaitTime) {
        assert filter != null;
        
        List ret = Collections.emptyList();
        // A timeout or an I/O failure is logged at debug level and produces an empty list.
        try {
            ret = getBpStore().dipWithTimeout(userId, filter, maxWaitTime);
        } catch (IOException ioe) {
            com.selroria.common.nio.util.LogUtil.log(logger, Level.DEBUG, "Ignore BP dip I/O error", ioe);
            ret = Collections.emptyList();
        }
        
        return ret;
    }
    
    /**
     * Build a list of nodes that will be used for bootstrapping the DHT node.
     * @param initialNode                address of an initial node, if any.
     * @param dynamicList                potentially dynamic list of nodes to
     *                                      use for bootstrapping.
     * @return the actual list of nodes to use to bootstrap the DHT
     */
    public static List buildBootstrapList(String initialNode, BootstrapSource dynamicList) {
        // Build a list of nodes to bootstrap from.
        if(logger.isDebugEnabled()) {
            logger.debug("Building a list of acme nodes for bootstrapping.");
        }
        final List nodes = new ArrayList();
       
        // Got one?
        if(initialNode != null) {
            // The initial node always comes first, ahead of the dynamic entries. The result is
            // never null, but it can be empty.
            nodes.add(initialNode);
        } else {
            if (logger.isInfoEnabled()) {
                logger
                        .info("No bootstrap address supplied");
            }
        }
        
        // Get more if necessary.
        if(dynamicList != null) {
            // Duplicates are kept, so an address that appears in both sources is tried twice.
            nodes.addAll(dynamicList.getBootstrapNodes());
        }
        if(logger.isDebugEnabled()) {
            logger.debug(new StringBuilder()
                .append("Found ")
                .append(nodes.size())
                .append(" acme bootstrapping candidate nodes.")
                .toString());
        }
        return nodes;
    }
    
    /**
     * Tell the dynamic bootstrap source about a public address we determined is associated with this node.
     * @param source                     the bootstrap source; may be null
     * @param address                    the address to report
     */
    private static void reportAddress(BootstrapSource source, String address) {
        // If we have a list, tell it who we are.
        if(source != null) {
            source.setReportedAddress(address);
        }
    }
    
    /**
     * Accessor to acquire the local address for the DHT
     * @return the local address pair; null if the node is not started
     */
    public synchronized IDAddressPair getLocalAddressPair() {
        return (localNode == null) ? null : localNode.getLocalPair();
    }
    
    /**
     * Accessor to return the common name (CN) of the certificate's subject.
     * @param certBytes the certificate to be checked
     * @return the name; null if no certificate is given or its subject has no CN
     */
    @SneakyThrows(InvalidNameException.class)
    static String extractNodeName(byte[] certBytes) {
        String ret = null;
        if(certBytes != null) {
            String dn = CertificateService.getInstance().parse(certBytes).getSubjectX500Principal().getName();
            for(Rdn rdn : new LdapName(dn).getRdns()) {
                if("cn".equalsIgnoreCase(rdn.getType())) {
                    ret = rdn.getValue().toString();
                }
            }
        }
        return ret;
    }
    
    /**
     * Accessor to determine if the DHT node is up and running.
     * @return true once the DHT node has been started; false otherwise.
     */
    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * Create the signature used to secure DHT messages.
     * @param routingStyle               name of the routing style
     * @param routingAlgorithm           name of the routing algorithm
     * @return
     *            DHT signature for securing messages
     */
    static byte[] createSignature(String routingStyle, String routingAlgorithm) {
        byte[] signature = null;

        try {
            signature = ow.a.g.a(
                    ow.routing.h.eF(routingStyle),
                    ow.routing.j.eV(routingAlgorithm),
                    (short) 1,
                    (short) 2);
        } catch (NoSuchProviderException nspe) {
            logger.error("Error creating default message signature.", nspe);
            // This fallback signature is used only when the signing provider is missing, and the
            // error is logged.
            signature = ow.a.g.yD();
        }         
	   
        return signature;
    }
    
    /**
     * Save the routing table of the DHT into the given store.
     * @param store                      the store to save to
     * @param table                      the routing table of the DHT
     */
    static void saveRoutingTable(com.selroria.common.dht.RoutingTableStore store, ow.routing.d table) {
        store.save(table.ij());
    }

    /**
     * Factory to create an NIO channel.
     * @param handler                    the handler for incoming and outgoing NIO 
     *                                      messages.
     * @param leasedTransport            flag passed on to the channel factory
     * @return the NIO channel
     */
    public NioChannel createNioChannel(MessageProcessor handler, boolean leasedTransport) {
        return ChannelFactory.create(handler, leasedTransport);
    }
    
    /**
     * Register a supernode address with the address resolver unless it is
     * the default supernode.
     * @param address           supernode address as host:port
     */
    public static void checkSupernodeAddress(String address) {
        // The default supernode is resolved once and cached. If resolution fails, the cache stays
        // null, and the next call tries again.
        if (cachedSupernode == null) {
            try {
                InetAddress ia =
                        InetAddress.getByName("dht.acme.example");
                cachedSupernode =
                        ia.getHostAddress() +
                        ":" +
                        24250;
            } catch (Exception ex) {
                logger.error("Error", ex);
            }
        }
                
        if (cachedSupernode != null &&
            cachedSupernode.equals(address)) {
            // An address is ignored only when it matches the default supernode exactly, as an
            // ip:port string with port 24250.
            return;
        } else { 
            ExternalAddressResolver.registerRelayAddress(address);
        }
    }
    
    /**
     * Accessor to get the local identifier for this DHT node.
     * @return the local address pair; null if the node is not started
     */
    public synchronized IDHTAddress getLocalIdentifier() {
        // This returns the same pair as getLocalAddressPair, and it is null until startup
        // completes.
        return getLocalAddressPair();
    }
}
