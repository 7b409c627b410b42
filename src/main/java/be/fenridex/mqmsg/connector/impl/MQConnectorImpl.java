/*
 * Sends a text request through a Spring JmsTemplate and, when a reply destination was given, waits
 * for the reply whose correlation ID equals the sent message's ID and returns it as bytes. An
 * inner MessageCreator builds the request on the template's session and keeps it, so its message
 * ID can be read after the send for the selector and the audit log. Byte and stream replies are
 * re-encoded to UTF-8 from the charset in the JMS_IBM_Character_Set property, falling back to a
 * configurable default; this re-encoding can be switched off. A counter tracks completed sends,
 * and trace loggers record timing and contents.
 */
package be.fenridex.mqmsg.connector.impl;

import be.fenridex.mqmsg.connector.MQConnector;
import be.fenridex.mqmsg.exception.MQConnectorFatalException;

import com.ibm.mq.MQC;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class MQConnectorImpl implements MQConnector {

	private static final Logger LOG = Logger
			.getLogger(MQConnectorImpl.class);
	private static final Logger PERF_LOG = Logger.getLogger("PERFORMANCE." + MQConnectorImpl.class.getName());
	private static final Logger AUDIT_LOG = Logger.getLogger("AUDIT." + MQConnectorImpl.class.getName());
	/**
	 * Null when built with the one-argument constructor; sendRequest then only sends and returns
	 * null.
	 */
	private final Destination receiveQueue;
	private final JmsTemplate jmsTemplate;
        /**
         * When false, byte and stream replies are returned as read, and text replies use the
         * platform default charset.
         */
        private Boolean doCharacterEncodingDecoding = true;
        /**
         * Used by normalizeEncoding only when a reply has no charset property or an empty one.
         */
        private String defaultCharacterSet = "UTF-8";
        /**
         * Incremented only after the template's send returns without exception; atomic so
         * concurrent callers of one instance do not lose counts.
         */
        private final AtomicLong messagesSent = new AtomicLong();

        public MQConnectorImpl(JmsTemplate jmsTemplate) {
		this.receiveQueue = null;
		this.jmsTemplate = jmsTemplate;
	}

	public MQConnectorImpl(Destination receiveQueue, JmsTemplate jmsTemplate) {
		this.receiveQueue = receiveQueue;
		this.jmsTemplate = jmsTemplate;
	}

        public void setDoCharacterEncodingDecoding(Boolean doCharacterEncodingDecoding) {
            this.doCharacterEncodingDecoding = doCharacterEncodingDecoding;
        }

        /**
         * Stores the name, then decodes a sample with it, so an unknown charset name makes this
         * setter throw UnsupportedEncodingException.
         */
        public void setDefaultCharacterSet(String defaultCharacterSet) throws UnsupportedEncodingException {
            this.defaultCharacterSet = defaultCharacterSet;
            //make sure the characterset exists
            new String("test".getBytes(), this.defaultCharacterSet);
        }

	/**
	 * Order: send, count, audit the request, then, only with a reply queue, receive a matching
	 * reply until it arrives or the template's receive timeout passes; a timed-out receive leaves
	 * reply null and ends in the "No reply" exception after the finally block.
	 */
	@Override
	public byte[] sendRequest(String request) throws MQConnectorFatalException {
		// A new creator per call holds this request's message, so the ID read later belongs to
		// this send and not to another caller's.
		MQMessageCreator mqMsgCreator = new MQMessageCreator(request);

		if (PERF_LOG.isTraceEnabled()) {
			PERF_LOG.trace("begin - " + MDC.get("Message"));
		}

		try {
			// The template calls createMessage on its own session and then sends; a Spring
			// JmsException here is rethrown as the unchecked fatal exception.
			jmsTemplate.send(mqMsgCreator);
                        messagesSent.incrementAndGet();
			// Reading the ID here works because send has already run createMessage and the JMS
			// provider sets the message ID when sending.
			if (AUDIT_LOG.isTraceEnabled()) AUDIT_LOG.trace("request - message-" + mqMsgCreator.getMessageId() + " >>>" + request + "<<<");

		} catch (JmsException e) {
			throw new MQConnectorFatalException(e);
		}

		byte[] reply = null;
		if (receiveQueue != null) {
                        Message message = null;
			try {
                                //wait for the reply, selecting only the message whose correlationID
                                //matches the messageID of the sent message
				message = jmsTemplate.receiveSelected(receiveQueue, new StringBuilder("JMSCorrelationID='")
								.append(mqMsgCreator.getMessageId()).append("'").toString());

                                //depending on the type of the received message (TextMessage, BytesMessage or StreamMessage)
                                //we'll create the reply to be sent back.
                                //for bytes and stream messages the JMS_IBM_Character_Set property gives the character encoding
                                if (message instanceof TextMessage) {
                                    // A text reply is already decoded, so only the target charset
                                    // matters. That is UTF-8, or the platform default when
                                    // decoding is off.
                                    String replyString = ((TextMessage)message).getText();
                                    if (doCharacterEncodingDecoding) {
                                        reply = replyString.getBytes("UTF-8");
                                    }
                                    else {
                                        reply = replyString.getBytes();
                                    }
                                }
                                else {
                                    // Copies the body in 1024-byte chunks until readBytes reports
                                    // the end with -1; a 2500-byte body is read as 1024, 1024 and
                                    // 452 bytes.
                                    if (message instanceof BytesMessage) {
                                        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                                        byte[] buf = new byte[1024];
                                        int length;
                                        while ((length = ((BytesMessage)message).readBytes(buf)) > 0) {
                                            byteOut.write(buf,0,length);
                                        }
                                        if (doCharacterEncodingDecoding) {
                                            // The charset name comes from the reply's property;
                                            // normalizeEncoding falls back to defaultCharacterSet
                                            // when it is null or empty.
                                            reply = normalizeEncoding(byteOut.toByteArray(), message.getStringProperty("JMS_IBM_Character_Set"));
                                        }
                                        else {
                                            reply = byteOut.toByteArray();
                                        }
                                    }
                                    else {
                                        // Reads the next byte-array field of the stream in the
                                        // same chunked way, ending when readBytes returns -1.
                                        if (message instanceof StreamMessage) {
                                            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                                            byte[] buf = new byte[1024];
                                            int length;
                                            while ((length = ((StreamMessage)message).readBytes(buf)) > 0) {
                                                byteOut.write(buf,0,length);
                                            }
                                            if (doCharacterEncodingDecoding) {
                                                reply = normalizeEncoding(byteOut.toByteArray(), message.getStringProperty("JMS_IBM_Character_Set"));
                                            }
                                            else {
                                                reply = byteOut.toByteArray();
                                            }
                                        }
                                    }
                                }
			} catch (JMSException e) {
				// Failures reading the message, the Spring receive and the UTF-8 conversion all
				// become the unchecked MQConnectorFatalException.
				throw new MQConnectorFatalException(e);
			} catch (JmsException e) {
				throw new MQConnectorFatalException(e);
			} catch (UnsupportedEncodingException e) {
				throw new MQConnectorFatalException(e);
			} finally {
				// Runs on success and on failure, so every "begin" timing line gets a matching
				// "end" line.
				if (PERF_LOG.isTraceEnabled()) {
					PERF_LOG.trace("end - " + MDC.get("Message"));
				}
				if (AUDIT_LOG.isTraceEnabled()) {
					try {
						// The reply is shown as UTF-8 text; "NULL" marks that no usable reply was
						// produced.
						String logResult = reply != null ? new String(reply, "UTF-8") : "NULL";
						//no message is received when the receive timed out or failed
						String correlationId = message != null ? message.getJMSCorrelationID() : null;
						// Replies that start like a PDF or RTF document are cut to at most 100
						// characters, so a 5000-character reply logs its first 100 characters
						// followed by "...[CUT]".
						if (logResult.startsWith("%PDF") || logResult.startsWith("{\\rtf1")) {
							AUDIT_LOG.trace("reply - correlation-" + correlationId + " >>>" + logResult.substring(0, logResult.length()>100?100:logResult.length()) + "...[CUT]<<<");
						} else {
							AUDIT_LOG.trace("reply - correlation-" + correlationId + " >>>" + logResult + "<<<");
						}
					} catch (UnsupportedEncodingException e) {
						//ignored, the reply is not logged
					} catch (JMSException e) {
						throw new MQConnectorFatalException(e);
					}
				}
			}

			// Reached when no message arrived or when it was neither a text, bytes nor stream
			// message, since reply then stays null.
			if (reply == null) {
				throw new MQConnectorFatalException("No reply could be retrieved from the receive queue: " + receiveQueue);
			}
		} else {
			// Without a reply queue only the timing line is closed; reply stays null and is
			// returned as is.
			if (PERF_LOG.isTraceEnabled()) {
				PERF_LOG.trace("end - " + MDC.get("Message"));
			}
		}

		// Null only when no reply queue is configured; otherwise a byte array or an exception.
		return reply;
	}

        /**
         * Decodes the bytes with the given charset and encodes the text again as UTF-8; the single
         * ISO-8859-1 byte E9 becomes "é" and returns as the two bytes C3 A9. An unknown charset is
         * logged and the input bytes come back unchanged.
         */
        protected byte[] normalizeEncoding(byte[] reply,String encoding) {
                if (encoding == null || "".equals(encoding)) {
                    //use default character set
                    encoding = defaultCharacterSet;
                }
                try {
                    return new String(reply, encoding).getBytes("UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    LOG.warn("Failed to convert encoding of reply from " + encoding + " to UTF-8");
                }
                return reply;
        }

	/**
	 * Keeps the message it built so the outer method can read its IDs after the send; the getters
	 * need createMessage to have run, as message is null until then.
	 */
	private final class MQMessageCreator implements MessageCreator {

		private final String msg;
                private Message message = null;

		public MQMessageCreator(String msg) {
			this.msg = msg;
		}


		@Override
		public Message createMessage(Session session) throws JMSException {
                    // The reply-to header is set to receiveQueue, which is null when no reply is
                    // expected.
                    message = session.createTextMessage(msg);
                    //request a messageID
                    message.setJMSMessageID(new String(MQC.MQMI_NONE));
                    //set the correlationID to a new session
       	            message.setJMSCorrelationIDAsBytes(MQC.MQCI_NEW_SESSION);
                    //set the replyto queue
                    message.setJMSReplyTo(receiveQueue);
                    //make sure it is a request
                    message.setJMSType(String.valueOf(MQC.MQMT_REQUEST));
                    return message;
		}

                public String getMessageId() {
                    try {
                        return message.getJMSMessageID();
                    } catch (JMSException ex) {
                        throw new MQConnectorFatalException(ex);
                    }
                }

                /**
                 * Like getMessageId, these read the stored message and turn a JMSException into
                 * the unchecked fatal exception.
                 */
                public byte[] getCorrelationIDAsBytes() {
                    try {
                        return message.getJMSCorrelationIDAsBytes();
                    } catch (JMSException ex) {
                        throw new MQConnectorFatalException(ex);
                    }
                }
                public String getCorrelationID() {
                    try {
                        return message.getJMSCorrelationID();
                    } catch (JMSException ex) {
                        throw new MQConnectorFatalException(ex);
                    }
                }
	}

        /**
         * Returns the current count; sends that threw are not counted because the increment comes
         * after a completed send.
         */
        public Long getMessagesSent() {
            return messagesSent.get();
        }

}
