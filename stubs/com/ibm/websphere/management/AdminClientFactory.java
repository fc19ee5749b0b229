/*
 * Stand-in for IBM's admin client factory. The client it returns reaches the server over the JDK's
 * JMX remote connector (RMI) at the given host and port, handing username and password on as the
 * JMX credentials when securityEnabled is true. It connects on its first call, so a refused login
 * surfaces where the tool first uses the client.
 */
package com.ibm.websphere.management;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class AdminClientFactory {

	public static AdminClient createAdminClient(Properties props) {
		InvocationHandler handler = new InvocationHandler() {
			private MBeanServerConnection connection;

			public Object invoke(Object client, Method method, Object[] args) throws Throwable {
				if (connection == null) {
					JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"
						+ props.getProperty("host") + ":" + props.getProperty("port") + "/jmxrmi");
					Map<String, Object> env = new HashMap<>();
					if ("true".equals(props.getProperty("securityEnabled"))) {
						env.put(JMXConnector.CREDENTIALS, new String[] {
							props.getProperty("username"), props.getProperty("password") });
					}
					connection = JMXConnectorFactory.connect(url, env).getMBeanServerConnection();
				}
				try {
					return method.invoke(connection, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
		return (AdminClient) Proxy.newProxyInstance(AdminClient.class.getClassLoader(),
			new Class<?>[] { AdminClient.class }, handler);
	}

}
