import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertThat;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the tool as users do: a child java process in a folder holding its own properties/. */
public class IMSServiceManagerTest {

	private static final String APP_NAME = "TAM E-SSO IMS";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by startServer and read by writeProperties, so writeProperties must run after
	 * startServer.
	 */
	private int port;

	/** Starts a stand-in server on a free port and writes localhost.properties for it. */
	private void startServer(String password, String... apps) throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		List<String> args = new ArrayList<>(Arrays.asList(String.valueOf(port), "admin", "secret"));
		args.addAll(Arrays.asList(apps));
		StandInServer.main(args.toArray(new String[0]));
		// newFolder fails if the folder already exists, so startServer runs at most once per test.
		folder.newFolder("properties");
		writeProperties(password);
	}

	private void writeProperties(String password) throws Exception {
		Files.writeString(new File(folder.getRoot(), "properties/localhost.properties").toPath(),
			"port=" + port + "\nusername=admin\npassword=" + password + "\n");
	}

	/** Returns the exit code, a line break, then all that the tool printed. */
	private String run(String... command) throws Exception {
		// The child uses the same Java installation and the compiled classes, and its first
		// argument names the host.
		List<String> line = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", new File("target/classes").getAbsolutePath(), "IMSServiceManager", "localhost"));
		line.addAll(Arrays.asList(command));
		Process process = new ProcessBuilder(line)
			.directory(folder.getRoot()).redirectErrorStream(true).start();
		// Reads all output before waitFor so a full pipe cannot block the child.
		String output = new String(process.getInputStream().readAllBytes());
		// Puts the exit code first so tests can check it with startsWith.
		return process.waitFor() + "\n" + output;
	}

	@Test
	public void queryReportsStoppedThenRunning() throws Exception {
		startServer("secret", APP_NAME);
		assertThat(run("query"), allOf(startsWith("0\n"), containsString(APP_NAME + " Server has stopped.")));
		run("start");
		assertThat(run("query"), allOf(startsWith("0\n"), containsString(APP_NAME + " Server is running.")));
	}

	@Test
	public void startStartsThenFindsItRunning() throws Exception {
		startServer("secret", APP_NAME);
		assertThat(run("start"), containsString("Server has started on the following server: \nserver1"));
		assertThat(run("start"), allOf(startsWith("0\n"), containsString("Server is already running.")));
	}

	@Test
	public void stopStopsThenFindsItStopped() throws Exception {
		startServer("secret", APP_NAME);
		run("start");
		assertThat(run("stop"), containsString("Server has stopped on the following server: \nserver1"));
		assertThat(run("stop"), allOf(startsWith("0\n"), containsString("Server has already stopped.")));
	}

	@Test
	public void startOfAnUndeployedApplicationFailsAfterRetries() throws Exception {
		startServer("secret");
		assertThat(run("start"), allOf(startsWith("255\n"), containsString("is not deployed"),
			containsString(APP_NAME + " Server failed to start.")));
	}

	@Test
	public void missingPropertiesFileExits() throws Exception {
		// No startServer call, so the temporary folder has no properties folder at all.
		assertThat(run("query"), allOf(startsWith("255\n"), containsString("could not be loaded")));
	}

	@Test
	public void emptyOrWrongCredentialsExit() throws Exception {
		startServer("");
		assertThat(run("query"), allOf(startsWith("255\n"), containsString("have not been provided")));
		// The server still expects "secret", so this password is refused when the client first
		// connects.
		writeProperties("wrong");
		assertThat(run("query"), allOf(startsWith("255\n"), containsString("Server could not be \ndetermined")));
	}

	@Test
	public void unknownOrMissingCommandExits() throws Exception {
		startServer("secret", APP_NAME);
		assertThat(run("restart"), allOf(startsWith("255\n"), containsString("command entered was not recognized")));
		assertThat(run(), allOf(startsWith("255\n"), containsString("An error occurred")));
	}

}
