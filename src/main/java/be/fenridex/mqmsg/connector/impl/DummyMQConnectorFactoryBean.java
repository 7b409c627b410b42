/*
 * Supplies the connector defined in the test configuration file through the shared factory base.
 */
package be.fenridex.mqmsg.connector.impl;

public class DummyMQConnectorFactoryBean extends AbstractMQConnectorFactoryBean {

    public DummyMQConnectorFactoryBean() {
        super(new String[]{"be/fenridex/mqmsg/mqmsg-test-config.xml"});
    }

}
