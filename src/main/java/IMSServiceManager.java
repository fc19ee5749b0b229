/*
 * Command-line tool that starts, stops or reports the state of one WebSphere application over a
 * SOAP admin connection. main reads the host name and the command, loads that host's properties
 * file into the static port and credential fields, and builds an AdminClient from them.
 * executeCommand then dispatches: start and stop go through the AppManagement proxy, and query
 * reads the application MBean's state attribute. A failed start is retried three times, with the
 * outcome shared through the serverStarted and serverStartException fields. Every error path
 * prints a message and exits the JVM with -1.
 */
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.application.AppManagement;
import com.ibm.websphere.management.application.AppManagementProxy;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.management.ObjectName;

public class IMSServiceManager {
	
	/**
	 * Used both as the application name passed to start and stop and as the name key in the
	 * J2EEApplication MBean query, so it must match the deployed name exactly.
	 */
	private final String APP_NAME = "TAM E-SSO IMS";
	private AdminClient mbsc;
	/**
	 * These are static so that readHostProps can fill them and connect can read them; connect
	 * needs userid and password to be non-empty.
	 */
	private static String userid;
	private static String password;
	private static String port;
	/**
	 * Always empty; it is passed as the preferences table to every startApplication and
	 * stopApplication call.
	 */
	private Hashtable prefs = new Hashtable();
	/**
	 * Written only by retryStartServer and read by retryStart's loop to decide whether to keep
	 * trying.
	 */
	private Boolean serverStarted = false;
	/**
	 * Holds the exception from the most recent failed retry so the final failure message can show
	 * it.
	 */
	private Exception serverStartException;
	
	private AppManagement proxy;
	
	public static void main(String[] args){
		
		try {
			
			IMSServiceManager app = new IMSServiceManager();
			
			// Missing arguments throw ArrayIndexOutOfBoundsException, which falls into the
			// Throwable handler below.
			String host = args[0];
			String command = args[1];
			
			// Read hostname-specific properties
			app.readHostProps(host);
			
			// Connect to the WAS server through SOAP
			app.connect(host, port);
			
			// Execute command
			app.executeCommand(command);
			
		} catch (Throwable e) {
			e.printStackTrace();
			System.err.println("\n" +
					"An error occurred while running the application. The \n" +
					"cause of this error may be a missing file or the \n" +
					"WebSphere Application Server may not be running. Please \n" +
					"refer to the user documentation to resolve this error \n" +
					"and try again.");
			System.exit(-1);
		}
		
	}
	
	/**
	 * Looks for properties/<host>.properties relative to the working directory. If that fails, it
	 * resolves the host to its canonical name and tries again. For example, an argument of "srv"
	 * might resolve to "srv.example.local", which leads to
	 * properties/srv.example.local.properties. If no file can be loaded, it exits.
	 */
	private void readHostProps(String host){
		
		Properties props = new Properties();
		String propertiesFile = "";
		
		// String that is used three times throughout the flow
		String notFound =
			"\nThe properties file " + host + ".properties \n" +
			"could not be loaded. Please " +
			"make sure the correct \n" +
			"computer was " +
			"selected, and that a properties file exists" +
			"\nfor that installation.";
		
		try {
			// Attempt to access the properties file immediately.
			propertiesFile = "properties/" + host + ".properties";
			try (FileInputStream in = new FileInputStream(propertiesFile)) {
				props.load(in);
			}
			
		} catch (Exception e){
			
			try {
				// Determine the computer's actual hostname
				InetAddress addr = InetAddress.getByName(host);
				// The host parameter is reassigned here, so the later messages report the resolved
				// name rather than the argument.
				host = addr.getCanonicalHostName();
				propertiesFile = "properties/" + host + ".properties";
				
				if (host == addr.toString()){
					// Refer the user to the message declared above
					System.err.println(notFound);
					System.exit(-1);
					
				}
				
				// Try using the computer's found hostname
				try (FileInputStream in = new FileInputStream(propertiesFile)) {
					props.load(in);
					
				} catch (Exception err) {
					System.err.println("\n" +
							"The properties file " + host + ".properties \n" +
							"could not be loaded. Please " +
							"make sure the correct\n" +
							"computer was selected, " +
							"and that a properties file " +
							"exists\n" +
							"for that installation.");
					System.exit(-1);
				}
				
			} catch (UnknownHostException err){
				// Refer the user to the message declared above
				System.err.println(notFound);
				System.exit(-1);
				
			} catch (SecurityException err){
				// Refer the user to the message declared above
				System.err.println(notFound);
				System.exit(-1);
				
			}
			
		}
		
		// Set up parameters from the relevant hostname-specific properties 
		// file
		port = props.getProperty("port");
		// An absent key reads as empty, so connect reports the missing credentials.
		userid = props.getProperty("username", "");
		password = props.getProperty("password", "");
		
	}
	
	/**
	 * Builds the connection properties for AdminClientFactory and stores the resulting client in
	 * mbsc. Both the start/stop path and the query path depend on mbsc, so connect must run first.
	 */
	private void connect(String host, String port) throws Exception {
	
		// Set up a JMX connection
		Properties connectProps = new Properties();
		
		connectProps.setProperty("host", host);
		connectProps.setProperty("port", port);
		
		// Connecting
		connectProps.setProperty("type", "SOAP");
		
		// Security is always switched on here; when either credential is empty the tool exits
		// instead of trying an unsecured connection.
		if ((userid.length() != 0) && (password.length() != 0)) {
			
			connectProps.setProperty("username", userid);
			connectProps.setProperty("password", password);
			connectProps.setProperty("securityEnabled", "true");
			
		} else {
			
			System.err.println("\n" +
				"The username and password for this installation of " +
				"\nTAM E-SSO IMS Server have not been provided in the " +
				"\nrelevant properties file. Please supply these " +
				"\ncredentials and try again.");
			System.exit(-1);
			
		}
		
		// Instantiate an AdminClient object.
		mbsc = AdminClientFactory.createAdminClient(connectProps);
		
	}
	
	/**
	 * Fills the proxy field that startServer, retryStartServer and stopServer call. If no MBean
	 * matches the pattern, next() throws NoSuchElementException, which is reported as "not found"
	 * before exiting.
	 */
	private void findAppManagementMBean() {
		
		try {
			
			// Find and connect to the AppManagement MBean
			ObjectName query = new ObjectName("WebSphere:type=AppManagement,*");
			// The trailing ",*" makes this a pattern, so any AppManagement MBean on any node or
			// process matches.
			Set mbeans = mbsc.queryNames(query, null);
			mbeans.iterator().next();

			System.out.println("The AppManagement MBean was found.");
		
			// Access the AppManagement MBean
			proxy = AppManagementProxy.getJMXProxyForClient(mbsc);
			
		} catch (Exception e){
			System.err.println(
				"\nException: \n" + e + "\n\n" +
				"The AppManagement MBean was not found."
			);
			System.exit(-1);
		}
		
	}
	
	/**
	 * Finds the MBean for APP_NAME, reads its state attribute and hands that value to queryServer.
	 * Wrong credentials or an undeployed application both end in the catch block.
	 */
	private void findJ2EEApplicationMBean(){
		
		try {
			
			ObjectName applicationMBean;
			ObjectName query = new ObjectName(
				"WebSphere:name=" + APP_NAME + ",j2eeType=J2EEApplication" +
				",type=J2EEApplication,*"
			);
			
			Set applicationMBeans = mbsc.queryNames(query, null);
			// If several MBeans match, only the first one the Set returns is used.
			applicationMBean = (ObjectName)applicationMBeans.iterator().next();
			
			System.out.println("The J2EE Application MBean was found.");
			
			Object state = mbsc.getAttribute(applicationMBean, "state");
			
			queryServer(state);
			
		}catch (Exception e){
			System.err.println(
				"\nException: \n" + e + "\n\n" +
				"The state of " + APP_NAME + " Server could not be \n" +
				"determined. Please make sure that the username and \n" +
				"password provided in the relevant properties" +
				" file are \ncorrect and try again."
			);
			System.exit(-1);
		}
		
	}
	
	private void executeCommand(String command){
		
		// Matching ignores case, so "Start", "STOP" and "query" are all accepted.
		if (command.equalsIgnoreCase("start")){
			
			startServer();
			
		} else if (command.equalsIgnoreCase("stop")){
			
			stopServer();
			
		} else if (command.equalsIgnoreCase("query")){
			
			findJ2EEApplicationMBean();
			
		} else {
			
			System.err.println(
				"\nThe command entered was not recognized. \n" +
				"Please enter a valid command (query/start/stop) and try \n" +
				"again."
			);
			System.exit(-1);
			
		}
		
	}
	
	private void startServer(){
		
		// Find and connect to the AppManagement MBean
		findAppManagementMBean();
		
		try {
			System.out.println("\nStarting " + APP_NAME + " Server...");
			
			// Start TAM IMS Server
			String nodes = proxy.startApplication(APP_NAME, prefs, null);
			
			// Checking if TAMIMS was started and displaying feedback to user
			if (nodes != null){
			
				System.out.println(
					"\n" +
					APP_NAME +
					" Server has started on the following server: \n" + nodes
				);
			
			} else {
				
				System.out.println(
					"\n" + APP_NAME + " Server is already running."
				);
				
			}
			
		} catch (Exception e){
			
			// Retry until max retry limit is reached.
			retryStart();
			
		}
		
	}
	
	/**
	 * Makes at most three further start attempts, sleeping 3000 ms before each one, so about 9
	 * seconds pass before the last attempt. The loop ends early once retryStartServer sets
	 * serverStarted.
	 */
	private void retryStart(){
		
		int retriesCount = 0;
		
		while (retriesCount < 3 && !serverStarted){
			
			try {
				// Wait 3 seconds before retrying
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				System.err.println(
					"\nException: \n" + e + "\n\n" +
					APP_NAME + " Server failed to start. Please try " +
					"again."
				);
				System.exit(-1);
			}
			
			retriesCount++;
			
			retryStartServer();
		}
		
		if (!serverStarted){
			System.err.println(
				"\nException: \n" + serverStartException + "\n" + 
				"\n" +
				APP_NAME + " Server failed to start. " +
				"Please make sure \n" +
				"that the username and " +
				"password provided in the relevant \n" +
				"properties file are correct and try again."
			);
			System.exit(-1);
		}
			
	}
	
	/**
	 * Records each attempt's result in serverStarted and serverStartException instead of throwing.
	 * Unlike startServer, a null return here is reported as a fresh start.
	 */
	private void retryStartServer(){
		
		try {
			
			// Start TAM IMS Server
			String nodes = proxy.startApplication(APP_NAME, prefs, null);

			// Checking if TAM IMS was started and displaying feedback to 
			// user
			if (nodes != null){
				
				System.out.println(
					"\n" +
					APP_NAME + " Server has started on the following " +
					"server: \n" + nodes
				);
				
			} else {
				
				System.out.println(
					"\n" +
					APP_NAME + " Server has started."
				);
				
			}
			
			serverStarted = true;
			
		} catch (Exception err) {
			
			serverStarted = false;
			serverStartException = err;
			
		}
		
	}
	
	/**
	 * Mirrors startServer, but makes one attempt only: any exception from stopApplication ends the
	 * run with exit code -1.
	 */
	private void stopServer(){
		
		// Find and connect to the AppManagement MBean
		findAppManagementMBean();
		
		try {
			System.out.println("\nStopping " + APP_NAME + " Server...");
			
			// Stop TAM IMS Server
			String nodes = proxy.stopApplication(APP_NAME, prefs, null);
			
			// Checking if TAM IMS was stopped and displaying feedback to user
			if (nodes != null){
			
				System.out.println(
					"\n" +
					APP_NAME + " Server has stopped on the following " +
					"server: \n" + nodes
				);
			
			} else {

				System.out.println(
					"\n" +
					APP_NAME + " Server has already stopped."
				);
				
			}
			
		} catch (Exception e){

			System.err.println(
				"\nException: \n" + e + "\n\n" +
				APP_NAME + " Server failed to stop. Please make sure \n" +
				"that the username and password provided in " +
				"the relevant \nproperties file are correct " +
				"and try again."
			);
			System.exit(-1);

		}
		
	}
	
	// Query server for its state and display to user
	private void queryServer(Object state){
		
		// Application states
		Integer starting = 0;
		// The codes 0 to 3 are compared with Integer.equals, which matches only when the attribute
		// value is an Integer; any other type or value falls through to the "unknown" message.
		Integer running = 1;
		Integer stopping = 2;
		Integer stopped = 3;
		
		try{
				
			// A null state throws NullPointerException here, which the catch below reports before
			// exiting.
			if (state.equals(starting)){
				
				System.out.println("\n" + APP_NAME + " Server is starting...");
			
			} else if (state.equals(running)){
				
				System.out.println("\n" + APP_NAME + " Server is running.");
			
			} else if (state.equals(stopping)){
				
				System.out.println("\n" + APP_NAME + " Server is stopping...");
			
			} else if (state.equals(stopped)){
				
				System.out.println("\n" + APP_NAME + " Server has stopped.");
			
			} else{
				
				System.out.println("\n" +
					"The state of " + APP_NAME + " Server is unknown at " +
					"present. \n" +
					"Please try again later."
				);
			
			}
			
		} catch (Exception e){
			
			System.err.println(
				"\nException: \n" + e + "\n\n" +
				"The state of " + APP_NAME + " Server could not be " +
				"determined."
			);
			System.exit(-1);
			
		}
		
	}
	
}
