/*
 * Stand-in for IBM's application management interface, with only the calls IMSServiceManager
 * makes. Each returns the server the application was started or stopped on, or null when it was
 * already in that state, and throws when it can't.
 */
package com.ibm.websphere.management.application;

import java.util.Hashtable;

public interface AppManagement {

	String startApplication(String appName, Hashtable prefs, String workspaceID) throws Exception;

	String stopApplication(String appName, Hashtable prefs, String workspaceID) throws Exception;

}
