/*
 * Brings up a VirtualSSHD for a test and opens logins against it. The constructor writes
 * sshd.properties and users.properties into a fresh temporary directory. It runs VirtualSSHD.start
 * on a daemon thread and polls the port until it accepts TCP, then starts an SSH client that
 * accepts any host key. login and shell open authenticated sessions. Shell wires a shell channel
 * to a pipe for keystrokes and to a byte buffer for output; expect scans that buffer from a moving
 * mark, so each run sees only new output.
 */
package com.sshtools.virtualsshd;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;

/**
 * Starts a VirtualSSHD as its main does, on a free loopback port with a temporary configuration
 * directory (users alice and bob, password "secret", MapUPnP Off unless given), and logs in with
 * Apache SSHD's client.
 */
public class TestDaemon {

	public final File dir;
	public final int port;
	public final VirtualSSHD sshd;
	private final SshClient client;

	public TestDaemon(VirtualSSHD sshd, String... properties) throws Exception {
		this.sshd = sshd;
		dir = Files.createTempDirectory("vsshd").toFile();
		try (ServerSocket s = new ServerSocket(0)) {
			// The probe socket is closed at once, leaving the reported number free for the daemon
			// to bind.
			port = s.getLocalPort();
		}
		// A caller's MapUPnP line replaces the default Off; other caller lines follow the
		// defaults, so extra AuthenticationProvider entries add to the file provider.
		boolean upnp = java.util.Arrays.stream(properties).anyMatch(p -> p.startsWith("MapUPnP="));
		StringBuilder conf = new StringBuilder("ListeningInterface=127.0.0.1\n" + (upnp ? "" : "MapUPnP=Off\n") + "Port=" + port + "\n"
				+ "AuthenticationProvider=com.sshtools.server.jaas.FileAuthenticationProvider|" + new File(dir, "users.properties") + "\n");
		for (String p : properties) {
			conf.append(p).append('\n');
		}
		Files.writeString(new File(dir, "sshd.properties").toPath(), conf);
		Files.writeString(new File(dir, "users.properties").toPath(), "alice=secret\nbob=secret\n");
		// A separate daemon thread lets the constructor poll the port and cannot keep the JVM
		// alive after the tests.
		Thread t = new Thread(() -> {
			try {
				VirtualSSHD.start(new String[] { "-c", dir.getPath() }, sshd);
			} catch (InterruptedException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		// Polls every 100 ms for up to 20 seconds.
		long until = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > until) {
					fail("The daemon did not start");
				}
				Thread.sleep(100);
			}
		}
		client = SshClient.setUpDefaultClient();
		// Host keys are created anew in each temporary directory, so no fixed key could be
		// checked.
		client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
		client.start();
	}

	public TestDaemon(String... properties) throws Exception {
		this(new VirtualSSHD(), properties);
	}

	public ClientSession login(String user, String password) throws IOException {
		// Connecting and authenticating are each bounded by 10 seconds; a rejected password makes
		// auth verify throw.
		ClientSession session = client.connect(user, "127.0.0.1", port).verify(10, TimeUnit.SECONDS).getSession();
		session.addPasswordIdentity(password);
		session.auth().verify(10, TimeUnit.SECONDS);
		return session;
	}

	public Shell shell(String user) throws Exception {
		// Every user in users.properties has the password "secret".
		return new Shell(login(user, "secret"));
	}

	public void stop() {
		client.stop();
		// The client is stopped before the daemon.
		sshd.shutdown();
	}

	/** A shell channel: what is typed, and the screen as it reads so far. */
	public static class Shell {

		public final ClientSession session;
		private final ChannelShell channel;
		private final PipedOutputStream keys = new PipedOutputStream();
		private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
		private int mark;

		Shell(ClientSession session) throws Exception {
			this.session = session;
			channel = session.createShellChannel();
			channel.setIn(new PipedInputStream(keys));
			channel.setOut(screen);
			// stdout and stderr go into one buffer, so expect sees both in the order they arrive.
			channel.setErr(screen);
			channel.open().verify(10, TimeUnit.SECONDS);
			// Waits for the first prompt so the mark starts after it and the first run sees only
			// its own output.
			expect("# ");
		}

		public void type(String text) throws IOException {
			keys.write(text.getBytes(StandardCharsets.UTF_8));
			keys.flush();
		}

		/** Types a line and returns what the shell printed up to the next prompt. */
		public String run(String line) throws Exception {
			type(line + "\r");
			return expect("\r\n# ");
		}

		/** Waits until text appears after the last mark; returns all since the mark and moves it. */
		public String expect(String text) throws Exception {
			long until = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < until) {
				String s = screen();
				// Example: screen "# ls\r\nfoo\r\n# " with mark 2 finds "\r\n# " at 9, returns
				// "ls\r\nfoo\r\n# " and moves mark to 13.
				int i = s.indexOf(text, mark);
				if (i >= 0) {
					String out = s.substring(mark, i + text.length());
					mark = i + text.length();
					return out;
				}
				Thread.sleep(50);
			}
			// Fails after 15 seconds, showing only the output since the mark.
			throw new AssertionError("No '" + text + "' in: " + screen().substring(mark));
		}

		public String screen() {
			// ByteArrayOutputStream writes are synchronized on the stream itself, so locking it
			// here keeps the copy consistent with concurrent output.
			synchronized (screen) {
				return new String(screen.toByteArray(), StandardCharsets.UTF_8);
			}
		}

		public void close() throws IOException {
			// false requests a graceful close of the channel and then the session.
			channel.close(false);
			session.close(false);
		}
	}
}
