/*
 * Supplies the connector defined in the main configuration file through the shared factory base.
 */
package be.fenridex.mqmsg.connector.impl;

public class MQConnectorFactoryBean extends AbstractMQConnectorFactoryBean {
    
    public MQConnectorFactoryBean() {
        super(new String[]{"be/fenridex/mqmsg/mqmsg-config.xml"});
    }

}
