package com.selroria.example;

import com.selroria.common.dht.DhtApi;
import com.selroria.common.dht.IDHTAddress;
import com.selroria.common.dht.UnknownIdentityException;
import com.selroria.common.phone.MessageFactory;
import com.selroria.common.phone.MessageTypes;
import com.selroria.common.phone.PhoneBaseAddress;
import com.selroria.common.phone.PhoneMessage;
import com.selroria.common.phone.PhoneMessageHandler;

/**
 * The example's phone base on a node: it answers BASE_SEEKING with the newest address of the
 * named base node, found through that node's listings, and acknowledges every other message.
 */
public class ExamplePhoneHandler extends PhoneMessageHandler {

    public ExamplePhoneHandler(DhtApi dht) {
        super(dht);
    }

    protected PhoneMessage processMessage(PhoneMessage msg) {
        // Any tag other than BASE_SEEKING is acknowledged without its content being looked at.
        if (msg.getTag() != MessageTypes.BASE_SEEKING) {
            return MessageFactory.ack();
        }
        try {
            IDHTAddress base = getNodeAddress(msg);
            // A missing address and an unknown identity both end in a nack rather than an
            // exception, so the seeker always gets an answer.
            return base == null ? MessageFactory.nack("No address listed.")
                : MessageFactory.baseFound(new PhoneBaseAddress(base));
        } catch (UnknownIdentityException e) {
            return MessageFactory.nack(e.toString());
        }
    }
}
