package be.fenridex.mqmsg.example;

import be.fenridex.mqmsg.connector.Connector;
import be.fenridex.mqmsg.connector.impl.MQConnectorFactoryBean;

import java.nio.charset.StandardCharsets;

/**
 * Example caller: gets the connector from MQConnectorFactoryBean, sends each command-line argument
 * and prints each reply as UTF-8 text.
 */
public class MQMsgExample {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Connector<String, byte[]> connector = (Connector<String, byte[]>) new MQConnectorFactoryBean().getObject();
        for (String arg : args) {
            byte[] reply = connector.sendRequest(arg);
            System.out.println(reply == null ? "null" : new String(reply, StandardCharsets.UTF_8));
        }
    }

}
