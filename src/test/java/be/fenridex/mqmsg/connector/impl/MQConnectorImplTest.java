package be.fenridex.mqmsg.connector.impl;

import be.fenridex.mqmsg.exception.MQConnectorFatalException;
import be.fenridex.mqmsg.stubs.BackEndStandIn;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;

import static org.junit.Assert.*;

/**
 * Request/reply through MQConnectorImpl, with the back-end stand-in answering in-process.
 */
public class MQConnectorImplTest {

    /**
     * The two arrays differ only in é, which takes two bytes in UTF-8 and one in ISO-8859-1. A
     * reply that was not re-encoded therefore shows up as 5 bytes where 6 are expected.
     */
    private static final byte[] CAFE_UTF8 = "café".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CAFE_LATIN1 = "café".getBytes(StandardCharsets.ISO_8859_1);

    private static BrokerService broker;

    @BeforeClass
    public static void startBackEnd() throws Exception {
        broker = BackEndStandIn.start();
    }

    @AfterClass
    public static void stopBackEnd() throws Exception {
        broker.stop();
    }

    @After
    public void resetBackEnd() {
        // Without this, a leftover "bytes" or "ISO-8859-1" would change the replies that later
        // tests receive.
        System.clearProperty("mqmsg.reply");
        System.clearProperty("mqmsg.charset");
    }

    /**
     * A connector joined as mqmsg-config.xml joins it, on the given broker and request queue.
     */
    private static MQConnectorImpl connector(String url, String requestQueue, long receiveTimeout) {
        JmsTemplate jmsTemplate = new JmsTemplate(new ActiveMQConnectionFactory(url));
        jmsTemplate.setDefaultDestination(new ActiveMQQueue(requestQueue));
        jmsTemplate.setReceiveTimeout(receiveTimeout);
        return new MQConnectorImpl(new ActiveMQQueue("MQMSG.REPLY"), jmsTemplate);
    }

    @Test
    public void factoryBeanConnectorReturnsTextReplyAndCountsIt() throws Exception {
        MQConnectorImpl connector = (MQConnectorImpl) new MQConnectorFactoryBean().getObject();
        assertArrayEquals(CAFE_UTF8, connector.sendRequest("café"));
        assertEquals(Long.valueOf(1), connector.getMessagesSent());
    }

    @Test
    public void bytesAndStreamRepliesAreReencodedToUtf8() {
        System.setProperty("mqmsg.charset", "ISO-8859-1");
        StringBuilder text = new StringBuilder();
        // Each "café " adds 5 characters, so the loop stops at 500 repetitions: 2500 characters,
        // or 3000 bytes in UTF-8.
        while (text.length() < 2500) {
            text.append("café ");
        }
        MQConnectorImpl connector = connector(BackEndStandIn.URL, "MQMSG.REQUEST", 30000);
        for (String type : new String[]{"bytes", "stream"}) {
            System.setProperty("mqmsg.reply", type);
            assertArrayEquals(type, text.toString().getBytes(StandardCharsets.UTF_8), connector.sendRequest(text.toString()));
        }
    }

    @Test
    public void withDecodingOffRepliesComeBackAsTheyArrived() {
        System.setProperty("mqmsg.reply", "bytes");
        System.setProperty("mqmsg.charset", "ISO-8859-1");
        MQConnectorImpl connector = connector(BackEndStandIn.URL, "MQMSG.REQUEST", 30000);
        // With decoding off, the Latin-1 body is expected unchanged: 5 bytes, not the 6 of UTF-8.
        connector.setDoCharacterEncodingDecoding(false);
        assertArrayEquals(CAFE_LATIN1, connector.sendRequest("café"));
    }

    @Test
    public void auditTraceLogsEachRequestAndReplyAndCutsOnlyTheLogOfLongPdfReplies() {
        // The audit logger's name is the class name prefixed with AUDIT. TRACE enables its request
        // and reply lines. The appender is removed in finally so that it does not outlive this
        // test.
        Logger audit = Logger.getLogger("AUDIT." + MQConnectorImpl.class.getName());
        audit.setLevel(Level.TRACE);
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        audit.addAppender(appender);
        try {
            MQConnectorImpl connector = connector(BackEndStandIn.URL, "MQMSG.REQUEST", 30000);
            String shortPdf = "%PDF-1.4 café";
            StringBuilder longPdf = new StringBuilder("%PDF-1.4 ");
            // The loop starts at 9 characters and adds 5 per pass while the length is at most 100,
            // so it ends at 104 characters.
            while (longPdf.length() <= 100) {
                longPdf.append("page ");
            }
            assertArrayEquals(shortPdf.getBytes(StandardCharsets.UTF_8), connector.sendRequest(shortPdf));
            assertArrayEquals(longPdf.toString().getBytes(StandardCharsets.UTF_8), connector.sendRequest(longPdf.toString()));
            assertTrue(log.toString().contains("request - message-ID:"));
            // The short PDF is logged whole and then the marker. The long one is logged only up to
            // its first 100 characters, while both returned replies stay complete.
            assertTrue(log.toString().contains(">>>" + shortPdf + "...[CUT]<<<"));
            assertTrue(log.toString().contains(">>>" + longPdf.substring(0, 100) + "...[CUT]<<<"));
        } finally {
            audit.removeAppender(appender);
        }
    }

    @Test
    public void missingReplyAndUnreachableBrokerAreFatal() throws Exception {
        try {
            // Nothing listens on MQMSG.UNANSWERED, so the receive waits 500 ms and the connector
            // must throw with the no-reply message.
            connector(BackEndStandIn.URL, "MQMSG.UNANSWERED", 500).sendRequest("hello");
            fail("no reply expected");
        } catch (MQConnectorFatalException e) {
            assertTrue(e.getMessage().startsWith("No reply could be retrieved from the receive queue: "));
        }
        int closedPort;
        // Port 0 gets a free port. Closing the socket leaves nothing listening there, so the
        // connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MQConnectorImpl connector = connector("tcp://localhost:" + closedPort, "MQMSG.REQUEST", 500);
        try {
            connector.sendRequest("hello");
            fail("broker expected to be unreachable");
        } catch (MQConnectorFatalException e) {
            assertTrue(e.getCause() instanceof JmsException);
        }
        // The count stays 0 because the send itself failed.
        assertEquals(Long.valueOf(0), connector.getMessagesSent());
    }

    @Test
    public void charsetsAreCheckedAndDefaulted() throws Exception {
        MQConnectorImpl connector = connector(BackEndStandIn.URL, "MQMSG.REQUEST", 500);
        try {
            // An unknown charset name must be rejected when it is set as the default.
            connector.setDefaultCharacterSet("NO-SUCH-CHARSET");
            fail("unknown charset accepted");
        } catch (UnsupportedEncodingException expected) {
        }
        // Given an unknown charset name, normalizeEncoding is expected to return the input
        // unchanged.
        assertArrayEquals(CAFE_LATIN1, connector.normalizeEncoding(CAFE_LATIN1, "NO-SUCH-CHARSET"));
        connector.setDefaultCharacterSet("ISO-8859-1");
        // An empty charset name falls back to the default just set, so the Latin-1 bytes come back
        // as UTF-8.
        assertArrayEquals(CAFE_UTF8, connector.normalizeEncoding(CAFE_LATIN1, ""));
    }

}
