/*
 * Keeps one process-wide handle on a UPnP internet gateway device and uses it to read the external
 * address and to add, check, list and delete port mappings. Discovery is lazy: the first
 * getExternalAddress, addPortMapping, removeOwnMapping, removePortMapping or logPortMappings call
 * runs init, which searches on the interface chosen by config, or on any interface if none was
 * chosen. init marks the manager initialized even when no device is found, so the search is not
 * repeated until config succeeds again and clears the state. Mappings carry a description tag
 * built from the configured suffix, and that tag decides ownership.
 */
package com.selroria.common.dht.supernode;

import com.selroria.common.dht.UPnPDeviceNotFoundException;
import com.selroria.common.dht.UPnPPortMappingNotExistsException;
import com.selroria.common.dht.UPnPPortMappingOwnershipException;
import com.selroria.common.nio.util.LogUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.ActionResponse;
import net.sbbi.upnp.messages.UPNPResponseException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>Singleton class for management of a uPnP-enabled internet gateway
 * device, typically a NAT, routers, or "homeplug" device.</p>
 * 
 * <p>The getInstance method must first be used to obtain an instance of 
 * this class, and then the config method must be used in order to specify 
 * the network interface to be used.</p>
 * 
 */
public class UPnPGatewayManager {

	private static final Logger logger =
		Logger.getLogger(UPnPGatewayManager.class);

	/**
	 * Passed unchanged as the discovery timeout to both getDevices calls in init.
	 */
	static final int DEFAULT_TIMEOUT = -1;
	public static final String PROTOCOL_TCP = "TCP";
	public static final String PROTOCOL_UDP = "UDP";

	/**
	 * Created by the first getInstance call and shared by every caller, so a config call made for
	 * one mapper changes the interface, address and gateway that all others use.
	 */
	private static UPnPGatewayManager instance;

	/**
	 * Stays null until init finds a device that reports a non-null external address; while it is
	 * null, each operation that needs the device returns early.
	 */
	private InternetGatewayDevice gateway = null;
	private String localAddress = null;
	private NetworkInterface networkInterface = null;
	/**
	 * Set in init's finally block whether discovery succeeded or not, and cleared only by a config
	 * call that finds a matching interface.
	 */
	private boolean initialized = false;
	
	private String externalAddress;
	
	private String descriptionSuffix;

	public static UPnPGatewayManager getInstance() {
		if (instance == null) {
			instance = new UPnPGatewayManager();
		}
		return instance;
	}

	private UPnPGatewayManager() {
	}

	/**
	 * Only the first device in the discovered array is considered, and it is kept only if it
	 * answers with an external address; later devices are never tried.
	 */
	private void init() throws UPnPDeviceNotFoundException {

		InternetGatewayDevice[] iGDs = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Broadcasting for uPnP devices");
			}

			if(networkInterface != null) {

				String externalAddress = null;
				if (logger.isDebugEnabled()) {
					logger.debug("Checking for candidate IP/PPP internet gateway device on network interface: "
							+ networkInterface.getName() 
							+ " - " + networkInterface.getDisplayName() + ".");
					
				}

				iGDs = InternetGatewayDevice.getDevices(DEFAULT_TIMEOUT, 4, 3, networkInterface);

				if (iGDs != null && iGDs.length > 0) {

					InternetGatewayDevice iGD = iGDs[0];
					externalAddress = iGD.getExternalIPAddress();
					if (logger.isDebugEnabled()) {
						logger.debug("Address response from candidate IP/PPP internet gateway device: "+externalAddress);
					}

					if (externalAddress != null) {
						gateway = iGD;
						this.externalAddress = externalAddress;
					}

				} else {

					if (logger.isDebugEnabled()) {
						logger.debug("No candidate IP/PPP internet gateway device found on network interface: " + networkInterface.getDisplayName() + ".");

					}

				}

			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Checking for candidate IP/PPP internet gateway device on any network interface: ");
					
				}
				iGDs = InternetGatewayDevice.getDevices(DEFAULT_TIMEOUT);
				if (iGDs != null && iGDs.length > 0) {
					InternetGatewayDevice iGD = iGDs[0];
					String externalAddress = iGD.getExternalIPAddress();
					if (logger.isDebugEnabled()) {
						logger.debug("Address response from candidate IP/PPP internet gateway device: "+externalAddress);
					}

					if (externalAddress != null) {
						gateway = iGD;
						this.externalAddress = externalAddress;
					}

				} else {

					if (logger.isDebugEnabled()) {
						logger.debug("No candidate IP/PPP internet gateway device found on any network interface.");

					}			
				}
			}

			// The exception message names the searched interface, or "any" when no interface was
			// configured.
			if (gateway == null) {
				throw new UPnPDeviceNotFoundException(
					(networkInterface == null ? "any" : networkInterface.getName()));
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Found internet gateway device: " + gateway);
			}

		} catch (UPnPDeviceNotFoundException e) {			
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage());
			}
			throw e;
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Error broadcasting for uPnP devices, " +
					e.getMessage());
			}
		} finally {
			initialized = true;
		}
	}

	/**
	 * @return the external address, or null if no external address could be found
	 */
	public String getExternalAddress() throws UPnPDeviceNotFoundException {

		// Only a call that runs init can throw UPnPDeviceNotFoundException; afterwards a missing
		// device yields null.
		if (!initialized) {
			init();
		}

		if (gateway == null) {
			return null;
		}

		String addr = null;

		if (externalAddress != null) {

			addr = externalAddress;

		} else {

			try {

				if (logger.isDebugEnabled()) {
					logger.debug("Querying internet gateway device for external address");
				}
				addr = gateway.getExternalIPAddress();

			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Error querying internet gateway device for external address, " + e.getMessage());
				}
			}

		}

		return addr;
	}

	/**
	 * Will check if there is an existing mapping for the give port number and
	 * and on the given protocol (TCP or UDP)
	 * @param port
	 * @return true if the existing port mapping is ours, false if somebody
	 * else holds it or the gateway is not initialised
	 * @throws UPnPPortMappingNotExistsException if no mapping was found
	 */
	public boolean checkPortMappingOwnership(int port, String protocol)
			throws UPnPPortMappingNotExistsException {
		// Never runs init itself, so before any discovering call it reports false rather than
		// probing the device.
		if (!initialized || gateway == null) {
			// We can't do a check if the gateway isn't initialised
			if (logger.isDebugEnabled()) {
				logger.debug("UPnP device is not initialised. " +
					"Port mapping check fails.");
			}
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Checking ownership for port mapping " +
				protocol + ":" + port + ".");
		}
		ActionResponse response = null; 
		try {
			// Looks the entry up first with a null remote host and, when that gives no response,
			// again with the cached external address.
			response = gateway.getSpecificPortMappingEntry(null, port, protocol);
			if(response == null) {
				response = gateway.getSpecificPortMappingEntry(externalAddress, port, protocol);
			}
			if(logger.isDebugEnabled()) {
				logger.debug("Port mapping response is "+response);
			}
		} catch (IOException e) {	
			// Lookup errors are only logged; they leave response null and so end in the not-exists
			// exception below.
			LogUtil.log(logger, Level.DEBUG, "No port mapping entry found for port " +
				protocol + ":" + port, e);
		} catch (UPNPResponseException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("No port mapping entry found for port " +
					protocol + ":" + port, e);
			}
		}
		if(response == null) {
			throw new UPnPPortMappingNotExistsException(externalAddress, port, protocol);
		}
		String description = 
			response.getOutActionArgumentValue("NewPortMappingDescription");
		// The mapping counts as ours only if its description equals our tag exactly, e.g. with
		// suffix "-2" the entry must read the base description followed by "-2"; a missing
		// description gives false.
		return getMappingDescription().equals(description);
	}

	/**
	 * Removes an existing port map
	 * @param port
	 * @param protocol
	 * @return true if no mapping exists, or if we hold the mapping and we can
	 * delete it
	 */
	public boolean removeOwnMapping(int port, String protocol)
			throws UPnPPortMappingOwnershipException, UPnPDeviceNotFoundException {
		if (!initialized) {
			init();
		}

		if (gateway == null) {
			return false;
		}

		boolean removed = false;

		boolean owned;
		try {
			// A missing mapping counts as successfully removed, so true is returned at once.
			owned = checkPortMappingOwnership(port, protocol);
		} catch (UPnPPortMappingNotExistsException e) {
			return true;
		}

		if(owned) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Sending request for removing " + protocol
						+ " port mapping for " + port);
				}

				// Deletes with the external address as remote host first, then with null, the
				// reverse of the lookup order in checkPortMappingOwnership; an exception below
				// leaves removed false.
				removed = gateway.deletePortMapping(externalAddress, port, protocol);
				if(!removed) {
					removed = gateway.deletePortMapping(null, port, protocol);
				}

				if (logger.isDebugEnabled()) {
					if (removed) {
						logger.debug("Removed " + protocol + " port mapping" +
							" for " + port);
					} else {
						logger.debug("Failed to remove " + protocol + " port " +
							"mapping for " + port);
					}
				}
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Error Removing " + protocol + " port mapping" +
						" for " + port + ", " + e.getMessage());
				}
			}
		} else {
			// A mapping held under another description is reported by exception, not by a false
			// result.
			throw new UPnPPortMappingOwnershipException(externalAddress, port, protocol);
		}

		return removed;
	}

	/**
	 * Maps external port to localPort on the configured localAddress under our description tag;
	 * returns false when no device is known or the device call fails.
	 */
	public boolean addPortMapping(int localPort, int port, String protocol, boolean overwrite)
			throws UPnPPortMappingOwnershipException, UPnPDeviceNotFoundException {
		if (!initialized) {
			init();
		}

		if (gateway == null) {
			return false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Mapping " + protocol + " port " + port + " to " +
				"socket address " + AddressUtil.toHostPort(localAddress,localPort));
		}

		if(overwrite) {
			if (logger.isDebugEnabled()) {
				logger.debug("Removing any previous " + protocol + " port mapping" +
					" for " + port + " on " + externalAddress);
			}

			// Its result is ignored, but a mapping owned by someone else makes it throw, which
			// leaves this method before any add is attempted.
			removeOwnMapping(port, protocol);
		}

		boolean mapped = false;

		try {		
			mapped = gateway.addPortMapping(getMappingDescription(), protocol, null,
				port, localAddress, localPort, 0);
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Error adding " + protocol + " port mapping" +
					" for " + port + " to socket address " + 
					AddressUtil.toHostPort(localAddress,localPort) + ", " + e.getMessage());
			}
		}
		
		// IOException and UPnP response errors from the debug listing are only logged and never
		// change the result.
		if(logger.isDebugEnabled()) {
			try {
				logPortMappings();
			} catch (IOException e) {
				LogUtil.log(logger, Level.DEBUG, "Error reading port mappings from "+externalAddress, e);
			} catch (UPNPResponseException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Error reading port mappings from "+externalAddress, e);
				}
			}
		}
			
		return mapped;
	}
	
	public void logPortMappings()
			throws IOException, UPNPResponseException, UPnPDeviceNotFoundException {
		logPortMappings(10);
	}
	
	public void logPortMappings(int count)
			throws IOException, UPNPResponseException, UPnPDeviceNotFoundException {
		
		if(!initialized) {
			init();
		}
		
		if(gateway == null) {
			return;
		}
			
		try {
			
			for(int i = 0; i < count; i++) {
				
				if(logger.isDebugEnabled()) {
					logger.debug("[logPortMappings] querying GenericPortMappingEntry: "+i);
				}
				ActionResponse entry = gateway.getGenericPortMappingEntry(i);
				if(logger.isDebugEnabled()) {
					logger.debug("[logPortMappings] response: "+entry);
				}
			}
		} catch(UPNPResponseException e) {
			// The first response exception ends the loop early; detail codes 713 and 402 end it
			// quietly, any other code is rethrown.
			if(e.getDetailErrorCode() == 713 || e.getDetailErrorCode() == 402) {
				if(logger.isDebugEnabled()) {
					logger.debug("[logPortMappings] "+e.getLocalizedMessage());					
				}
			} else {
				throw e;
			}
		}
	}
	
	public synchronized void config(String localAddress, String descriptionSuffix)
			throws SocketException, UnknownHostException {

		// A null address leaves the whole state, including any cached gateway, untouched.
		if(localAddress == null) {
			return;
		}
		
		NetworkInterface iface = null;

		InetAddress localHost = InetAddress.getByName(localAddress);
		// No interface holding this address also leaves the state untouched without an error;
		// UnknownHostException or SocketException from these lookups reaches the caller.
		iface = NetworkInterface.getByInetAddress(localHost);

		// A matching interface clears gateway, cached address and the initialized flag, so the
		// next discovering call runs init again on the new interface.
		if (iface != null) {
			this.networkInterface = iface;
			this.localAddress = localAddress;
			this.gateway = null;
			this.externalAddress = null;
			this.initialized = false;
			this.descriptionSuffix = descriptionSuffix;
		}
	}
	
	private String getMappingDescription() {
		
		return descriptionSuffix == null ? "AcmeNode" : "AcmeNode" + descriptionSuffix;
		
	}
	
	/**
	 * Unlike removeOwnMapping, attempts the delete without checking the mapping's description;
	 * device errors are only logged and give false.
	 */
	public boolean removePortMapping(int port, String protocol) throws UPnPDeviceNotFoundException {			
		
		if (!initialized) {
			init();
		}

		if (gateway == null) {
			return false;
		}

		boolean removed = false;

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Sending request for removing " + protocol 
						+ " port mapping for " + port);
			}

			removed = gateway.deletePortMapping(externalAddress, port, 
					protocol);

			if(!removed) {
				removed = gateway.deletePortMapping(null, port, protocol);
			}

			if (logger.isDebugEnabled()) {
				if (removed) {
					logger.debug("Removed " + protocol + " port mapping" +
							" for " + port);
				} else {
					logger.debug("Failled to remove " + protocol + " port " +
							"mapping for " + port);
				}
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Error Removing " + protocol + " port mapping" +
						" for " + port + ", " + e.getMessage());
			}
		}
		return removed;
	}

}
