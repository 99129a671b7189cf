import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;

/**
 * XportSshShell logs in as "control" on port 22 of a loopback SSH server, asks the user to
 * accept its host key and for the password once, keeps both and uses them from there next time.
 */
public class XportSshShellTest {

	/**
	 * The echo thread appends and the test thread polls, so a copy-on-write list lets both use it
	 * without locking.
	 */
	private final List<String> received = new CopyOnWriteArrayList<String>();

	/** A shell that echoes each line and ends it with a '#' prompt, recording what came. */
	private class EchoShell implements Command {
		private InputStream in;
		private OutputStream out;

		public void setInputStream(InputStream in) { this.in = in; }
		public void setOutputStream(OutputStream out) { this.out = out; }
		public void setErrorStream(OutputStream err) { }
		public void setExitCallback(ExitCallback callback) { }
		public void destroy(ChannelSession channel) { }

		public void start(ChannelSession channel, Environment env) {
			// Reading runs on its own thread so that start returns at once while the channel stays
			// open.
			new Thread(() -> {
				StringBuilder line = new StringBuilder();
				try {
					int ch;
					while ((ch = in.read()) != -1) {
						line.append((char) ch);
						// A line counts only when '\r' arrives; trim removes that '\r', so
						// "show\r" is recorded as "show", which is what the check after the
						// command looks for.
						if (ch == '\r') {
							received.add(line.toString().trim());
							out.write((line + "\n#").getBytes("us-ascii"));
							out.flush();
							line.setLength(0);
						}
					}
				} catch (Exception e) {
				}
			}).start();
		}
	}

	@Test
	public void passwordAskedOnceThenTakenFromStorage() throws Exception {
		// Deleting the stored password and the known_hosts file in the working directory makes the
		// first connect meet an unknown host key and ask for the password.
		File storage = new File("storage");
		storage.delete();
		new File("known_hosts").delete();
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(22);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempFile("host", ".key")));
		server.setPasswordAuthenticator((user, password, session) -> "control".equals(user) && "secret".equals(password));
		server.setShellFactory(channel -> new EchoShell());
		server.start();
		ExecutorService background = Executors.newSingleThreadExecutor();
		try {
			XportSshShell shell = new XportSshShell();
			// connect blocks on modal dialogs, so it runs in the background while this thread
			// clicks them.
			Future<?> connected = background.submit(() -> { shell.connect("127.0.0.1"); return null; });
			// The unknown host key is shown first, then the known_hosts file that will keep it.
			for (int i = 0; i < 2; i++) {
				Window warning = Gui.window("Warning");
				Gui.click(warning, "yes");
				// Waiting until the first warning has closed keeps the next lookup from finding
				// the same window again.
				Gui.waitFor("warning answered", 5000, () -> !warning.isShowing());
			}
			Gui.type(Gui.window("Enter product key"), 0, "secret");
			Gui.answer("Enter product key", "OK");
			// get rethrows any exception from connect and fails the test after 30 seconds.
			connected.get(30, TimeUnit.SECONDS);
			assertTrue(shell.isConnected());
			shell.command("show");
			Gui.waitFor("command at the server", 5000, () -> received.contains("show"));
			// The stored form holds an '=' but not the plain password.
			assertTrue(new String(Files.readAllBytes(storage.toPath()), "us-ascii").contains("="));
			assertFalse(new String(Files.readAllBytes(storage.toPath()), "us-ascii").contains("secret"));
			shell.disconnect();
			assertFalse(shell.isConnected());

			XportSshShell again = new XportSshShell();
			// No dialog is answered here, so if one were shown, connect would block and get would
			// time out.
			background.submit(() -> { again.connect("127.0.0.1"); return null; }).get(30, TimeUnit.SECONDS);
			assertTrue(again.isConnected());
			again.disconnect();
		} finally {
			// shutdownNow interrupts a connect that is still waiting, and stop(true) closes the
			// server at once.
			background.shutdownNow();
			server.stop(true);
		}
	}
}
