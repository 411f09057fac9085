/*
 * Shares one daemon across the class, started once in start and stopped once in stop. Its
 * configuration adds two entries after the users-file provider that TestDaemon writes: a class
 * that does not exist and VirtualPasswordAuthenticationProvider. The password tests show that
 * login still succeeds through the file provider and fails on a wrong password.
 */
package com.sshtools.virtualsshd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logins: the configured providers, a bad entry skipped and a VirtualPasswordAuthenticationProvider
 * that refuses every password beside the users file.
 */
public class LoginTest {

	static TestDaemon daemon;

	@BeforeClass
	public static void start() throws Exception {
		daemon = new TestDaemon("AuthenticationProvider=no.such.Provider|x",
				"AuthenticationProvider=" + VirtualPasswordAuthenticationProvider.class.getName());
	}

	@AfterClass
	public static void stop() {
		daemon.stop();
	}

	@Test
	public void rightPasswordLogsIn() throws Exception {
		assertTrue(daemon.login("alice", "secret").isAuthenticated());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		try {
			// The client's auth verify throws IOException when the server rejects the password, so
			// fail runs only if the password was accepted.
			daemon.login("alice", "wrong");
			fail();
		} catch (IOException e) {
			// refused
		}
	}

	@Test
	public void virtualPasswordProviderRefusesEveryPassword() throws Exception {
		assertFalse(new VirtualPasswordAuthenticationProvider().verifyPassword(null, "alice", "secret"));
	}
}
