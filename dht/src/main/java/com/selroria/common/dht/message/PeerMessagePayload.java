package com.selroria.common.dht.message;

import java.io.Serializable;

/**
 * Content of a peer message, supplied by the application. The schema ("selroria-schema://name")
 * names the JMS queue ("mq_name") the receiving node delivers it to.
 */
public interface PeerMessagePayload extends Serializable {

    String getSchema();
}
