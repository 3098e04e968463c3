package com.selroria.common.dht.supernode;

import com.selroria.common.dht.AddressChecker;
import com.selroria.common.dht.Cleanup;
import com.selroria.common.dht.DHTNackException;
import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.UPnPDeviceNotFoundException;
import com.selroria.common.dht.UPnPPortMappingNotExistsException;
import com.selroria.common.dht.UPnPPortMappingOwnershipException;
import com.selroria.common.dht.owplus.OwPlusHost;
import com.selroria.common.dht.routing.MessageFactory;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

import org.apache.log4j.Level;

import ow.a.h;
import ow.a.i;
import ow.a.k;
import ow.a.l;
import ow.id.IDAddressPair;

/**
 * 
 * Maps a port on a UPnP internet gateway device to a local port, reports the
 * external address given by the gateway, and checks the mapping with self
 * pings.
 * 
 */
public class UPnPPortMapper extends AbstractAddress implements AddressChecker {
	
	private final static Random random = new Random(System.currentTimeMillis());
	
	private final static int FAILURE_WINDOW_MS = 60 * 60 * 1000;
	
	private final static byte FAILURE_THRESHOLD = 2;
	
	/**
	 * Shared across all instances, so failures from one mapper also block the others until a self
	 * ping succeeds.
	 */
	private static byte failureCount = 0;
	
	private static long lastFailureTime = 0;
	
	private boolean externalAddressValid = false;
	
	private int mappedPort = 0;	
	
	private int localPort;
	
	private UPnPGatewayManager gateway;
	
	Runnable cleanupTask = null;
	
	private boolean configFailed = true;
			
	private final boolean noRelay;

	/**
	 * Construct a new port-mapper instance. 
	 * 
	 * 
	 * @param localHost The host address from which DHT traffic will come, as 
	 * visible from within the NAT. MUST NOT be null.
	 * @param localPort The local port number that the UPnP device should map to
	 * a port on the Internet gateway.
	 * @param minimumPort The smallest port number that the UPnP device should 
	 * map to, on the Internet gateway.
	 * @param portWindow The largest offset from minimumPort that the UPnP 
	 * device will use when trying to map, on the Internet gateway.
	 * @param preferredPort The preferred corresponding port to use on the 
	 * Internet gateway, else use a random one between minimumPort and
	 * minimumPort + portWindow.
	 */
	public UPnPPortMapper(InetAddress localHost, int localPort, 
			int minimumPort, int portWindow, int preferredPort, 
			String descriptionSuffix, boolean noRelay) {
			
		super(minimumPort,portWindow, preferredPort);
		
		this.localPort = localPort;
		
		this.gateway = UPnPGatewayManager.getInstance();
		
		try {
				
			this.gateway.config(localHost.getHostAddress(), descriptionSuffix);
			
			this.configFailed = false;
				
		} catch (UnknownHostException e) {
			
			logWarn( "UPnP Configuration error", e);
			
		} catch (SocketException e) {					
			
			logWarn("UPnP Configuration error", e);						
			
		}
		
		this.noRelay = noRelay;
				
	} 
	
	public synchronized static void resetFailures() {
		failureCount = 0;		
	}
	
	public synchronized static void recordFailure() {
		++failureCount;		
		lastFailureTime = System.currentTimeMillis();
	}
		
	private synchronized static boolean tooManyFailures() {
			
		// Failures lock out UPnP only while both hold: at least two recorded, the latest within
		// the last hour. After an hour with no new failure, isAvailable may try again even if the
		// count was never reset.
		if (failureCount >= FAILURE_THRESHOLD) {
		
			if ((System.currentTimeMillis() - lastFailureTime) 
					<= FAILURE_WINDOW_MS ) {
				
				return true;
				
			}
				
		}
		
		return false;
		
	}
	
	public boolean isReachable() {
		return externalAddressValid;
	}
	
	public int getPort() {
		return mappedPort;
	}

	public boolean isAvailable() {
		
		// Order matters: the external address must be found before mapping, and short-circuiting
		// means no gateway traffic happens when config failed or the failure lockout is active.
		return !configFailed && !tooManyFailures() 
				&& findExternalAddress() && mapAnyPort();
	}
	
	private boolean findExternalAddress() {
		boolean available = false;
	
		logDebug("Checking WAN device for external address via UPnP.");

		try {
						
			hostAddress = gateway.getExternalAddress();
			
			if (hostAddress != null) {
			
				logDebug("External address reported by UPnP is: " 
						+ hostAddress + ".");
	
				try {
					
					address = InetAddress.getByName(hostAddress);
					
					// A gateway that reports a private or unparsable address counts as
					// unavailable, so a mapper behind a second NAT is rejected here.
					if (address != null && AddressUtil.isPublicAddress(address)) {
						available = true;	
						externalAddressValid = true;
					} else {
						logDebug("Not valid external address: "+hostAddress);
					}
											
				} catch (UnknownHostException e) {		
					
					logDebug(e.getMessage());
										
				}
								
			}
			
		} catch (UPnPDeviceNotFoundException e) {			
			logDebug(e.getMessage());					
		}
				
		return available;
	}
	
	private boolean mapAnyPort() {
		
		boolean available = false;
		
		logDebug("Attempting to map port on WAN device " + hostAddress + " via UPnP.");
				
		if (mapPort(preferredPort)) {
			
			available = true;
			
			logDebug("Port " + preferredPort + " successfully mapped via uPnP.");
			
		} else { 

			// TODO Provide for retry policy.  e.g. max. retries, or total time trying

			for (int i = 0; i < 10; ++i) {

				// Picks from minimumPort up to just below minimumPort + portWindow; nextFloat is
				// below 1, so with minimumPort 40000 and portWindow 100 the range is 40000 to
				// 40099.
				int port = (int)(this.port + random.nextFloat()*portRange);

				if (mapPort(port)) {

					available = true;
					
					logDebug("Port " + port + " successfully mapped via uPnP.");
					
					break;

				}

			}

		}
				
		return available;
		
	}
	
				
	/**
	 * <p>Map the given port to our local port, using the UPnP device, and
	 * register a shutdown hook for the mapping if it succeeds.</p>
	 * 
	 * @param port The port to map.
	 * 
	 * @return true iff the port was mapped.
	 * 
	 */
	private boolean mapPort(int port) {
		
		boolean mapped = false;

		try {
			
			// Overwrite is true, so any earlier mapping of this port carrying our description is
			// removed first; one held by someone else raises an ownership exception, which counts
			// as not mapped.
			mapped = gateway.addPortMapping(localPort, port, "TCP", true);
			
			if (mapped) {
			
				mappedPort = port;			
							
				UPnPMappingThread mappingThread = 
					new UPnPMappingThread(this, mappedPort, "TCP");
				
				// Each successful mapping, including every remap, adds another shutdown hook.
				Runtime.getRuntime().addShutdownHook(mappingThread);
					
			}
		
		} catch (UPnPPortMappingOwnershipException e) {
			logDebug(e.getMessage());
		} catch (UPnPDeviceNotFoundException e) {
			logDebug(e.getMessage());
		}
			
		return mapped;
	}
	
	public AddressChecker getAddressChecker() {
		// A null checker means no address check on timeouts when relaying is disabled.
		return noRelay ? null : this;
	}
	
	public void onCheckFailed() {
		UPnPPortMapper.recordFailure();
	}
	
	private void checkInterrupted() throws InterruptedException {
		    
    if (Thread.interrupted()) {
      throw new InterruptedException();			
    }
    
	}

	/**
	 * Only a success clears the shared failure count; failures are recorded separately through
	 * onCheckFailed.
	 */
	public boolean check(IDHTAddress nodeAddress, i dhtClient) throws InterruptedException {		
		
		boolean success = performSelfPing(nodeAddress, dhtClient);
				
		if (success) {
			
			resetFailures();
			
		}
		
		return success;
		
	}
	
	/**
	 * Checks the mapping is still ours, pings our own node through the gateway, and on failure
	 * remaps once and pings again after 30 seconds. Interrupts are checked between the slow steps
	 * and raised as InterruptedException.
	 */
	private boolean performSelfPing(IDHTAddress nodeAddress, i dhtClient) throws InterruptedException {
		
		boolean success = false; 
		
		boolean alreadyTriedRemap = false;
		
		checkInterrupted();
		
		try {
			
			// A mapping that exists under another description is treated as lost and never
			// remapped here.
			if (!gateway.checkPortMappingOwnership(mappedPort, "TCP")) {
				
				logError("My port mapping for TCP:" + mappedPort 
						+ " was surprisely taken over by someone else.");
				
				return false;
			
			}
			
		} catch (UPnPPortMappingNotExistsException e) {
			
			logDebug("Port mapping TCP:" + mappedPort + " does not exist on UPnP " +
					"device. Try to re-map.");
			
			// Marks that a remap already happened, so a failed ping below does not remap a second
			// time and the method returns false after one ping.
			alreadyTriedRemap = true;
			
			checkInterrupted();
			
			if (!mapPort(mappedPort)) {
				
				logDebug("Remapping port TCP:" + mappedPort + " failed. ");
				
				return false;
				
			}			
			
		}
		
		checkInterrupted();
				
		checkInterrupted();

		try {
			
			IDAddressPair local = (IDAddressPair)nodeAddress;
			h reqMessage = 
				MessageFactory.createFindNodeMessage(local, (IDAddressPair)nodeAddress);

			logDebug("Sending self ping message: " + reqMessage);
			// TODO we must refactor this msgTimeout out into something that takes
			//      the action as parameter and then re-tries automatically, then
			//      executes the action again and then gives up. The idea is that 
			//      we can re-use this kind of re-try logic for other actions as 
			//      well.
			//TODO why 60 sec??
			int msgTimeout = 60000;
			// Sends to our own address, so a reply proves the external mapping routes back to this
			// node.
			h rspMessage = 
				dhtClient.a(
						nodeAddress, reqMessage, msgTimeout, true);	
							
			if (rspMessage != null && 
					rspMessage.getTag() == k.aWo.wt()) {
				
				logInfo(
						"Self ping succeeded: " + rspMessage);
				
				return true;
				
			}					
			
		} catch (java.io.IOException e) {
			
			log("Self ping failed once", e);
			
		} catch (DHTNackException e) {			
			
			logError("FIXME: Self ping failed once", e);
			
		}
				
		checkInterrupted();

		if (!alreadyTriedRemap) {
			
			logDebug("Attempt to re-map port TCP:" + mappedPort + ".");
			
			if (!mapPort(mappedPort)) {
				
				logWarn("Remapping port TCP:" + mappedPort + " failed. ");
				
				return false;
				
			}			
			
			checkInterrupted();

			// Wait before retrying the self ping
			try {
				// Gives the fresh mapping time to take effect on the gateway before the second
				// ping.
				Thread.sleep(30000);
			} catch (InterruptedException e) {				
				throw e;
			}
				
			try {
				
				IDAddressPair local = (IDAddressPair)nodeAddress;
				h reqMessage = 
					MessageFactory.createFindNodeMessage(local, (IDAddressPair)nodeAddress);

				logDebug("Re-trying self ping message: " + reqMessage);

				// TODO we must refactor this msgTimeout out into something that takes
				//      the action as parameter and then re-tries automatically, then
				//      executes the action again and then gives up. The idea is that 
				//      we can re-use this kind of re-try logic for other actions as 
				//      well.
				//TODO why 60 sec??
				int msgTimeout = 60000;
				h rspMessage = 
					dhtClient.a(
							nodeAddress, reqMessage, msgTimeout, true);	

				if (rspMessage != null && 
						rspMessage.getTag() == k.aWo.wt()) {

					logInfo(
							"Self ping succeeded (with one failure): " + rspMessage);

					success = true;

				}					

			} catch (DHTNackException e) {			

				logError("FIXME: Self ping failed twice", e);

			} catch (java.io.IOException e) {

				log(Level.ERROR, "Self ping failed twice", e);

			}

		}
		
		return success;
	}
	
	public Cleanup getRemovalTask() {
		
		return new UPnPTcpCleanup(this, getPort());
		
	}
	
	public void cleanup() {
		if (cleanupTask != null) {
			// Runs at most once; the field is cleared so repeated cleanup calls do nothing.
			cleanupTask.run();
			cleanupTask = null;
		}		
	}
	
	public void setHost(OwPlusHost host) {
		
        l listener = new SelfPingResponder(this);
		
        host.addHandler(listener);
        
        // Keeps the handler registration so cleanup can undo it; registering twice replaces the
        // earlier task without running it.
        cleanupTask = new CallbackTask(this, host, listener);
	
	}
              
}
