/*
 * Stand-in for IBM's AppManagement proxy factory: it finds the server's AppManagement MBean
 * through the client and returns a JMX proxy that invokes its operations.
 */
package com.ibm.websphere.management.application;

import com.ibm.websphere.management.AdminClient;

import javax.management.JMX;
import javax.management.ObjectName;

public class AppManagementProxy {

	public static AppManagement getJMXProxyForClient(AdminClient client) throws Exception {
		ObjectName name = client.queryNames(new ObjectName("WebSphere:type=AppManagement,*"), null)
			.iterator().next();
		return JMX.newMBeanProxy(client, name, AppManagement.class);
	}

}
