package com.selroria.common.messagebus;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Puts objects on queues of the process's embedded JMS broker (ActiveMQ,
 * created on first use and reached through vm://). Consumers connect to
 * {@link #BROKER_URL}.
 */
public class MessageBus {

    /**
     * Non-persistent, so queued messages are lost when the process ends. Every bus in the process
     * shares this one broker.
     */
    public static final String BROKER_URL = "vm://selroria?broker.persistent=false&broker.useJmx=false";

    private final Session session;

    public MessageBus() throws JMSException {
        Connection connection = new ActiveMQConnectionFactory(BROKER_URL).createConnection();
        connection.start();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    /**
     * Sends the payload as an object message to the named queue.
     */
    public void send(String queueName, Serializable payload) throws JMSException {
        // A new producer for each send, closed even when sending fails.
        MessageProducer producer = session.createProducer(session.createQueue(queueName));
        try {
            producer.send(session.createObjectMessage(payload));
        } finally {
            producer.close();
        }
    }
}
