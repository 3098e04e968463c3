/*
 * Builds DHTMessage instances. A payload message carries a two-element array of schema and then
 * version; find-node and find-value messages carry empty payloads and both get aC(false) before
 * being returned.
 */
package com.selroria.common.dht.routing;

import com.selroria.common.dht.owplus.DHTMessage;

import java.io.Serializable;

import ow.a.k;
import ow.id.IDAddressPair;

/**
 * Factory to create ow messages that used by selroria framework.
 * 
 */
public class MessageFactory {

    public static DHTMessage createPayloadMessage(final IDAddressPair src, final IDAddressPair dst,
        final String schema, final Integer version) {
        final byte tag = k.aWm.wt();

        // The order is fixed here: index 0 holds the schema string and index 1 the version, and
        // either may be null.
        final Serializable[] payload = new Serializable[2];
        payload[0] = schema;
        payload[1] = version;

        return new DHTMessage(src, dst, tag, payload);
    }

    public static ow.a.h createFindNodeMessage(final IDAddressPair src, final IDAddressPair dst) {
        final byte tag = k.aWn.wt();

        final DHTMessage msg = new DHTMessage(src, dst, tag, new Serializable[0]);
        msg.aC(false);
        return msg;
    }

    public static ow.a.h createFindValueMessage(final IDAddressPair src, final IDAddressPair dst) {
        final byte tag = k.aWo.wt();

        final DHTMessage msg = new DHTMessage(src, dst, tag, new Serializable[0]);
        msg.aC(false);
        return msg;
    }

}
