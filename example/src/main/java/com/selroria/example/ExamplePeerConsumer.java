package com.selroria.example;

import com.selroria.common.messagebus.MessageBus;

import java.util.Collections;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Reads the peer messages that the node's PeerMessageProcessor puts on a queue of the node's
 * message bus.
 */
public class ExamplePeerConsumer {
    private final MessageConsumer consumer;

    public ExamplePeerConsumer(String queue) throws JMSException {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(MessageBus.BROKER_URL);
        // object messages are read back only for trusted packages: the payload's own
        factory.setTrustedPackages(Collections.singletonList(ExamplePeerNote.class.getPackage().getName()));
        Connection connection = factory.createConnection();
        // With no transaction and automatic acknowledgement, a message counts as acknowledged once
        // receive returns it, so a payload lost after that is not delivered again.
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        this.consumer = session.createConsumer(session.createQueue(queue));
        // A JMS connection delivers nothing until it is started, so receive would only time out
        // without this.
        connection.start();
    }

    /**
     * @return the payload of the next message on the queue; null if none came within the timeout
     */
    public Object receive(long timeout) throws JMSException {
        Message message = consumer.receive(timeout);
        // Assumes an ObjectMessage; any other message type throws ClassCastException.
        return message == null ? null : ((ObjectMessage) message).getObject();
    }
}
