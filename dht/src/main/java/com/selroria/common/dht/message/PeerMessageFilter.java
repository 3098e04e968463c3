/*
 * Filter for the PEER message policy, registered by PeerMessage's static block. It accepts a
 * message only when it is a PeerMessage instance, so null is rejected.
 */
package com.selroria.common.dht.message;

import com.selroria.common.nio.MessageFilter;
import com.selroria.common.nio.MessagePolicy;
import com.selroria.common.nio.NioMessage;

class PeerMessageFilter implements MessageFilter {

    public MessagePolicy getType() {
        return PeerMessage.messageType;
    }

    public boolean accepts(final NioMessage msg) {
        if (msg == null || !(msg instanceof PeerMessage)) { return false; }

        return true;
    }

}
