/*
 * Stand-in for IBM's admin client type, which no reachable registry serves. IMSServiceManager
 * calls only queryNames and getAttribute, which come from the JDK's MBeanServerConnection.
 */
package com.ibm.websphere.management;

import javax.management.MBeanServerConnection;

public interface AdminClient extends MBeanServerConnection {
}
