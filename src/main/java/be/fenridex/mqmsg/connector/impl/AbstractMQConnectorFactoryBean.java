/*
 * Loads a Spring application context from the given classpath XML locations once, in the
 * constructor, and hands out its "mqConnector" bean as a singleton product of this FactoryBean.
 * Subclasses only choose which configuration files are loaded.
 */
package be.fenridex.mqmsg.connector.impl;

import be.fenridex.mqmsg.connector.Connector;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public abstract class AbstractMQConnectorFactoryBean implements FactoryBean {

    private final Connector mqConn;

    public AbstractMQConnectorFactoryBean(String[] configLocation) {
        ApplicationContext context = new ClassPathXmlApplicationContext(configLocation);
        // The bean must be named "mqConnector" and implement Connector; otherwise construction
        // fails with a Spring lookup error or a ClassCastException.
        mqConn = (Connector) context.getBean("mqConnector");
    }

    public Object getObject() throws Exception {
        return mqConn;
    }

    public Class<Connector> getObjectType() {
        return Connector.class;
    }

    public boolean isSingleton() {
        return true;
    }

}
