package com.selroria.common.nio;

/**
 * The kind of a message: it picks the decoder, filters, validators and
 * processor that handle the message, and is the slot handlers register under.
 */
public enum MessagePolicy {
    /** DHT routing messages. */
    DEFAULT,
    /** Application peer messages. */
    PEER,
    /** OpenID messages. */
    OID,
    /** Phone messages. */
    PHONE,
    /** Relay requests and answers between a node and a supernode. */
    RELAY,
    /** Messages arriving over a relay connection. */
    INBOUND,
    /** Messages leaving over a relay connection. */
    OUTBOUND
}
