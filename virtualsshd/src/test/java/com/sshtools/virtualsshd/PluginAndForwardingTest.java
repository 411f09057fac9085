/*
 * Drives one daemon through a plugin lifecycle check and a local port forward. A ServerSocket on
 * an ephemeral port is the forward target. The client forwards an ephemeral loopback port to that
 * target twice. The first time, without a grant, the forwarded connection is closed. The second
 * time, after the shell grants alice localForwarding, bytes travel both ways. TestPlugin's static
 * flags show that the plugin started with the daemon and stopped only once the daemon was stopped.
 */
package com.sshtools.virtualsshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.junit.Test;

/** Plugins start and stop with the daemon (a bad line skipped); local forwarding. */
public class PluginAndForwardingTest {

	@Test
	public void pluginsStartAndStopAndLocalForwardingReachesTarget() throws Exception {
		TestDaemon daemon = new TestDaemon();
		try (ServerSocket target = new ServerSocket(0)) {
			assertTrue(TestPlugin.started);
			TestDaemon.Shell shell = daemon.shell("alice");
			ClientSession session = shell.session;
			// Port 0 lets the client pick a free local port, and local.getPort gives the one it
			// bound.
			SshdSocketAddress local = session.startLocalPortForwarding(new SshdSocketAddress("127.0.0.1", 0),
					new SshdSocketAddress("127.0.0.1", target.getLocalPort()));
			try (Socket s = new Socket("127.0.0.1", local.getPort())) {
				s.getOutputStream().write('x');
				// Refused: the target never sees a connection, the forwarded socket is closed.
				assertEquals(-1, s.getInputStream().read());
			}
			// The grant is made over the same session and applies to the forward already set up;
			// neither is reopened.
			shell.run("grant alice localForwarding 127.0.0.1:" + target.getLocalPort());
			try (Socket s = new Socket("127.0.0.1", local.getPort())) {
				s.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
				// Blocks until the daemon opens its connection to the target on the client's
				// behalf.
				try (Socket accepted = target.accept()) {
					InputStream in = accepted.getInputStream();
					assertEquals("ping", new String(in.readNBytes(4), StandardCharsets.UTF_8));
					accepted.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
					assertEquals("pong", new String(s.getInputStream().readNBytes(4), StandardCharsets.UTF_8));
				}
			}
			assertFalse(TestPlugin.stopped);
		} finally {
			daemon.stop();
		}
		// Checked after the finally block, so it reflects daemon.stop; the flags are static and
		// keep their values for the rest of the JVM.
		assertTrue(TestPlugin.stopped);
	}
}
