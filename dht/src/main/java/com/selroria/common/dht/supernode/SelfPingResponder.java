/*
 * Answers a message whose getTag() equals k.aWn.wt() with MessageFactory.createFindValueMessage
 * built from its ft() and fs() pairs, logging through the mapper; any other tag returns null.
 */
package com.selroria.common.dht.supernode;

import com.selroria.common.dht.routing.MessageFactory;

import ow.a.h;
import ow.a.k;
import ow.a.l;
import ow.id.IDAddressPair;

class SelfPingResponder implements l {
	
	final UPnPPortMapper mapper;

	SelfPingResponder(UPnPPortMapper mapper) {
		this.mapper = mapper;
	}
	
	public h a(h message) {
		
		h reply = null;
		
		if (message.getTag() == k.aWn.wt()) {
			
			mapper.logDebug("Self ping received: " + message);
			
			IDAddressPair local = message.ft();		
			IDAddressPair remote = message.fs();
			reply = MessageFactory.createFindValueMessage(local, remote);
	
		}
				
		return reply;
		
	}				

}
