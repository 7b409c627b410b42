/*
 * Gets the connector from DummyMQConnectorFactoryBean, sends two requests and expects null from
 * each. It then reads the request queue from the same in-memory broker and expects both texts back
 * in the order they were sent.
 */
package be.fenridex.mqmsg.connector.impl;

import be.fenridex.mqmsg.connector.MQConnector;

import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

import static org.junit.Assert.*;

/**
 * The send-only connector of DummyMQConnectorFactoryBean, on its in-memory broker.
 */
public class DummyMQConnectorFactoryBeanTest {

    @Test
    public void dummyConnectorSendsToInMemoryBrokerAndReturnsNull() throws Exception {
        MQConnector connector = (MQConnector) new DummyMQConnectorFactoryBean().getObject();
        assertNull(connector.sendRequest("first"));
        assertNull(connector.sendRequest("second"));
        // The broker name mqmsg and create=false attach this reader to the broker the dummy
        // connector already sent to. Without create=false, a missing broker would be started empty
        // and the receive would time out.
        JmsTemplate reader = new JmsTemplate(new ActiveMQConnectionFactory("vm://mqmsg?create=false"));
        reader.setReceiveTimeout(5000);
        assertEquals("first", ((TextMessage) reader.receive("MQMSG.REQUEST")).getText());
        assertEquals("second", ((TextMessage) reader.receive("MQMSG.REQUEST")).getText());
    }

}
