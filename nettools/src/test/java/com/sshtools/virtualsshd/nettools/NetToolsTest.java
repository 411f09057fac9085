package com.sshtools.virtualsshd.nettools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sshtools.virtualsshd.TestDaemon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** iface, reachable, ssh and telnet through the server's shell, and the parsing rules they rest on. */
public class NetToolsTest {

	static TestDaemon daemon;

	@BeforeClass
	public static void start() throws Exception {
		daemon = new TestDaemon();
	}

	@AfterClass
	public static void stop() {
		daemon.stop();
	}

	@Test
	public void ifaceListsLoopback() throws Exception {
		TestDaemon.Shell shell = daemon.shell("alice");
		String out = shell.run("iface");
		assertTrue(out, out.contains("lo ") && out.contains("127.0.0.1"));
		shell.close();
	}

	@Test
	public void reachableReportsHostsAndPorts() throws Exception {
		TestDaemon.Shell shell = daemon.shell("alice");
		assertTrue(shell.run("reachable 127.0.0.1").contains("/127.0.0.1 is reachable"));
		assertTrue(shell.run("reachable -s " + daemon.port + " 127.0.0.1").contains("is reachable on port " + daemon.port));
		try (ServerSocket s = new ServerSocket(0)) {
			int closed = s.getLocalPort();
			s.close();
			assertTrue(shell.run("reachable -s " + closed + " 127.0.0.1").contains("Connection refused"));
		}
		assertTrue(shell.run("reachable nosuch.invalid").contains("nosuch.invalid could not be resolved."));
		assertTrue(shell.run("reachable").contains("Not enough arguments."));
		shell.type("reachable -r -i 500 127.0.0.1\r");
		shell.expect("is reachable");
		shell.expect("is reachable");
		shell.close();
	}

	@Test
	public void sshAsksHostKeyAndPasswordThenRelaysUntilCtrlBracketOrTheRemoteShellEnds() throws Exception {
		TestDaemon.Shell shell = daemon.shell("alice");
		assertTrue(shell.run("ssh").contains("Incorrect number of arguments."));
		shell.type("ssh bob@127.0.0.1:" + daemon.port + "\r");
		shell.expect("Do you want to continue connecting (yes/no)? ");
		shell.type("yes\r");
		shell.expect("Password:");
		shell.type("secret\r");
		shell.expect("Virtual SSHD Interactive Shell");
		shell.expect("# ");
		shell.type("mount\r");
		String remote = shell.expect("\r\n# ");
		assertTrue(remote, remote.contains("home/bob/"));
		shell.type("\u001d");
		shell.expect("Disconnected.");
		shell.expect("# ");
		String local = shell.run("mount");
		assertTrue(local, local.contains("home/alice/"));

		// When the remote shell ends by itself, the connection to it is closed too.
		try (ServerSocket relay = new ServerSocket(0)) {
			CountDownLatch closed = new CountDownLatch(1);
			new Thread(() -> {
				try (Socket in = relay.accept(); Socket out = new Socket("127.0.0.1", daemon.port)) {
					new Thread(() -> copy(out, in)).start();
					copy(in, out);
					closed.countDown();
				} catch (IOException e) {
				}
			}).start();
			shell.type("ssh bob@127.0.0.1:" + relay.getLocalPort() + "\r");
			shell.expect("(yes/no)? ");
			shell.type("yes\r");
			shell.expect("Password:");
			shell.type("secret\r");
			shell.expect("Virtual SSHD Interactive Shell");
			shell.expect("# ");
			shell.type("\u0004");
			shell.expect("# ");
			assertTrue(closed.await(10, TimeUnit.SECONDS));
		}
		shell.close();
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
		}
	}

	@Test
	public void telnetRelaysBothWaysUntilCtrlBracketOrTheHostCloses() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			CountDownLatch closed = new CountDownLatch(1);
			Thread t = new Thread(() -> {
				try (Socket s = server.accept()) {
					OutputStream out = s.getOutputStream();
					out.write("hello from telnet\r\n".getBytes());
					InputStream in = s.getInputStream();
					int b;
					while ((b = in.read()) != -1) {
						if (b == 255) {
							// a telnet command: IAC, verb, option (sub-negotiations end with IAC SE)
							int verb = in.read();
							if (verb == 250) {
								while (!(in.read() == 255 && in.read() == 240)) {
								}
							} else {
								in.read();
							}
						} else if (b >= 'a' && b <= 'z') {
							out.write(Character.toUpperCase(b));
						}
					}
				} catch (Exception e) {
				}
				// The second session: the host says goodbye and closes its side.
				try (Socket s = server.accept()) {
					s.getOutputStream().write("bye from telnet\r\n".getBytes());
					s.shutdownOutput();
					s.getInputStream().transferTo(OutputStream.nullOutputStream());
					closed.countDown();
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
			TestDaemon.Shell shell = daemon.shell("alice");
			assertTrue(shell.run("telnet").contains("Incorrect number of arguments."));
			shell.type("telnet 127.0.0.1:" + server.getLocalPort() + "\r");
			shell.expect("hello from telnet");
			shell.type("abc");
			shell.expect("ABC");
			shell.type("\u001d");
			shell.expect("Disconnected.");
			shell.expect("# ");
			shell.type("telnet 127.0.0.1:" + server.getLocalPort() + "\r");
			shell.expect("bye from telnet");
			shell.expect("# ");
			assertTrue(closed.await(10, TimeUnit.SECONDS));
			shell.close();
		}
	}

	@Test
	public void telnetDropsDataMarksAndIfaceFormatsHardwareAddresses() throws Exception {
		InputStream in = new Telnet().new FilterDMStream(new ByteArrayInputStream(new byte[] { 0x41, (byte) 0xF2, 0x42 }));
		byte[] b = new byte[3];
		assertEquals(2, in.read(b, 0, 3));
		assertArrayEquals(new byte[] { 0x41, 0x42 }, Arrays.copyOf(b, 2));
		assertEquals("00-1A-FF", Iface.formatAddress(new byte[] { 0x00, 0x1A, (byte) 0xFF }));
		assertEquals("Unknown", Iface.formatAddress(null));
	}
}
