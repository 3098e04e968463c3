package com.selroria.example;

import com.selroria.common.dht.message.PeerMessagePayload;

/**
 * The example's peer message: a line of text for the schema "selroria-schema://example", which
 * the receiving node puts on its queue mq_example.
 */
public class ExamplePeerNote implements PeerMessagePayload {
    /**
     * A fixed id keeps the serialized form readable across the sending and receiving JVMs.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The receiving node routes this schema to its queue mq_example.
     */
    public static final String SCHEMA = "selroria-schema://example";

    private final String text;

    public ExamplePeerNote(String text) {
        this.text = text;
    }

    public String getSchema() {
        return SCHEMA;
    }

    public String toString() {
        return text;
    }
}
