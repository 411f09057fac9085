/*
 * Checks VirtualSSHD startup three ways. The first test boots a TestDaemon and inspects the host
 * key files, the configured port and a live shell login. The second calls start directly with a
 * directory that does not exist and expects a ParseException. The third runs -h in a child JVM on
 * the same class path and reads its merged output and exit code.
 */
package com.sshtools.virtualsshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.cli.ParseException;
import org.junit.Test;

/** Starting from a configuration directory, -h, and a missing directory. */
public class DaemonStartTest {

	@Test
	public void startGeneratesHostKeysAndListens() throws Exception {
		TestDaemon daemon = new TestDaemon();
		try {
			assertTrue(new File(daemon.dir, "ssh_host_rsa_key").isFile());
			assertTrue(new File(daemon.dir, "ssh_host_dsa_key").isFile());
			assertEquals(daemon.port, daemon.sshd.getConfiguration().getInt("Port"));
			TestDaemon.Shell shell = daemon.shell("alice");
			assertTrue(shell.screen().contains("Virtual SSHD Interactive Shell"));
			// The cast fails the test if the host key offered during key exchange is not RSA.
			assertEquals(3072, ((RSAPublicKey) shell.session.getServerKey()).getModulus().bitLength());
		} finally {
			// Runs in finally so the client and daemon shut down even when an assertion fails.
			daemon.stop();
		}
	}

	@Test
	public void missingConfigurationDirectoryFails() throws Exception {
		try {
			// Reaching fail means start returned instead of throwing.
			VirtualSSHD.start(new String[] { "-c", "/no/such/folder" }, new VirtualSSHD());
			fail();
		} catch (ParseException e) {
			assertEquals("Configuration directory /no/such/folder does not exist.", e.getMessage());
		}
	}

	@Test
	public void helpPrintsOptionsAndExits() throws Exception {
		// redirectErrorStream merges stderr into stdout, so the help text is captured whichever
		// stream it is printed on.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				VirtualSSHD.class.getName(), "-h").redirectErrorStream(true).start();
		// Reading to end of stream before waitFor keeps the child from blocking on a full output
		// pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, p.waitFor());
		// The first argument shows the whole output when the check fails.
		assertTrue(out, out.contains("-c,--config <arg>") && out.contains("-h,--help"));
	}
}
