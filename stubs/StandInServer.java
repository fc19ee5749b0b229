/*
 * Stand-in for the application server that IMSServiceManager administers, which these machines
 * lack. It is no application server: it serves the JDK's JMX remote connector on localhost,
 * refuses any credentials but its own, and holds the state of the applications named on its
 * command line (all begin stopped) behind the MBeans the tool looks up.
 *
 * Usage: java -cp target/classes StandInServer <port> <username> <password> [application ...]
 */
import com.ibm.websphere.management.application.AppManagement;

import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

public class StandInServer implements AppManagement {

	private static final String SERVER_NAME = "server1";
	private static final Integer RUNNING = 1;
	private static final Integer STOPPED = 3;

	/** An application's MBean; its attribute is named after the getter less "get": state. */
	public interface Application {
		Integer getstate();
	}

	private final Map<String, Integer> states = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.rmi.server.hostname", "localhost");
		StandInServer server = new StandInServer();
		MBeanServer mbeans = MBeanServerFactory.newMBeanServer();
		mbeans.registerMBean(new StandardMBean(server, AppManagement.class),
			new ObjectName("WebSphere:type=AppManagement,process=" + SERVER_NAME));
		for (String app : Arrays.asList(args).subList(3, args.length)) {
			server.states.put(app, STOPPED);
			mbeans.registerMBean(new StandardMBean((Application) () -> server.states.get(app), Application.class),
				new ObjectName("WebSphere:name=" + app + ",j2eeType=J2EEApplication,type=J2EEApplication,process="
					+ SERVER_NAME));
		}
		Map<String, Object> env = new HashMap<>();
		env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
			if (!Arrays.equals((Object[]) credentials, new Object[] { args[1], args[2] })) {
				throw new SecurityException("Wrong username or password");
			}
			return new Subject();
		});
		LocateRegistry.createRegistry(Integer.parseInt(args[0]));
		JMXConnectorServerFactory.newJMXConnectorServer(
			new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + args[0] + "/jmxrmi"), env, mbeans).start();
		System.out.println("Stand-in server " + SERVER_NAME + " listening on localhost:" + args[0]);
	}

	public String startApplication(String appName, Hashtable prefs, String workspaceID) throws Exception {
		return changeState(appName, RUNNING);
	}

	public String stopApplication(String appName, Hashtable prefs, String workspaceID) throws Exception {
		return changeState(appName, STOPPED);
	}

	private String changeState(String appName, Integer state) throws Exception {
		Integer before = states.replace(appName, state);
		if (before == null) {
			throw new Exception("Application " + appName + " is not deployed on " + SERVER_NAME);
		}
		return before.equals(state) ? null : SERVER_NAME;
	}

}
