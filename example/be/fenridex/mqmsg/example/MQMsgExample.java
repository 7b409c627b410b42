package be.fenridex.mqmsg.example;

import be.fenridex.mqmsg.connector.Connector;
import be.fenridex.mqmsg.connector.impl.AbstractMQConnectorFactoryBean;
import be.fenridex.mqmsg.connector.impl.DummyMQConnectorFactoryBean;
import be.fenridex.mqmsg.connector.impl.MQConnectorFactoryBean;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Example caller: gets the connector from MQConnectorFactoryBean, or from
 * DummyMQConnectorFactoryBean when the first argument is --dummy, sends each other command-line
 * argument and prints each reply as UTF-8 text.
 */
public class MQMsgExample {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        boolean dummy = args.length > 0 && "--dummy".equals(args[0]);
        AbstractMQConnectorFactoryBean factory = dummy ? new DummyMQConnectorFactoryBean() : new MQConnectorFactoryBean();
        Connector<String, byte[]> connector = (Connector<String, byte[]>) factory.getObject();
        for (String arg : Arrays.asList(args).subList(dummy ? 1 : 0, args.length)) {
            byte[] reply = connector.sendRequest(arg);
            System.out.println(reply == null ? "null" : new String(reply, StandardCharsets.UTF_8));
        }
    }

}
