package com.selroria.common.dht.supernode;

import java.net.InetAddress;

import ow.id.IDAddressPair;

import com.selroria.common.dht.addressing.ExternalStrategy;

/**
 * <p>
 * Represents a NAT address mapping, which may be enabled or disabled.
 * </p>
 * 
 */
public interface ExternalMappingInfo extends ExternalStrategy {
	
	/**
	 * Disabled mappings are meant to be skipped when choosing an external address.
	 */
	public boolean isEnabled();	
	
	public IDAddressPair getAddressPair();
	
	public InetAddress getLocalAddress();
	
	public int getLocalPort();	
	   
}
