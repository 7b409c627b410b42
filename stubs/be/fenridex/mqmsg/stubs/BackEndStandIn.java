package be.fenridex.mqmsg.stubs;

import java.io.UnsupportedEncodingException;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Stand-in for the IBM MQ queue manager and the back end behind it, which can't be had here. It
 * starts an ActiveMQ broker on localhost and answers each request on MQMSG.REQUEST with the
 * request's own text, sent to the request's JMSReplyTo with the request's JMSMessageID as
 * JMSCorrelationID. The system property mqmsg.reply chooses the reply type (text, the default,
 * bytes or stream); mqmsg.charset chooses the charset of bytes and stream replies (UTF-8 by
 * default), which the reply names in its JMS_IBM_Character_Set property.
 */
public class BackEndStandIn implements MessageListener {

    /** The broker address that stubs/jndi.properties points at. */
    public static final String URL = "tcp://localhost:61616";

    private final Session session;
    private final MessageProducer producer;

    private BackEndStandIn(Session session) throws JMSException {
        this.session = session;
        this.producer = session.createProducer(null);
    }

    /**
     * Starts the broker and the listener on MQMSG.REQUEST; stopping the broker stops both.
     */
    public static BrokerService start() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(URL);
        broker.start();
        Connection connection = new ActiveMQConnectionFactory(URL).createConnection();
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        session.createConsumer(session.createQueue("MQMSG.REQUEST")).setMessageListener(new BackEndStandIn(session));
        connection.start();
        return broker;
    }

    public static void main(String[] args) throws Exception {
        BrokerService broker = start();
        System.out.println("Back-end stand-in answering on MQMSG.REQUEST at " + URL);
        broker.waitUntilStopped();
    }

    @Override
    public void onMessage(Message request) {
        try {
            String text = ((TextMessage) request).getText();
            String type = System.getProperty("mqmsg.reply", "text");
            String charset = System.getProperty("mqmsg.charset", "UTF-8");
            Message reply;
            if ("bytes".equals(type)) {
                BytesMessage bytes = session.createBytesMessage();
                bytes.writeBytes(text.getBytes(charset));
                reply = bytes;
            } else if ("stream".equals(type)) {
                StreamMessage stream = session.createStreamMessage();
                stream.writeBytes(text.getBytes(charset));
                reply = stream;
            } else {
                reply = session.createTextMessage(text);
            }
            reply.setStringProperty("JMS_IBM_Character_Set", charset);
            reply.setJMSCorrelationID(request.getJMSMessageID());
            producer.send(request.getJMSReplyTo(), reply);
        } catch (JMSException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

}
