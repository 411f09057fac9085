/*
 * Tests two pieces without a running daemon. VirtualConfiguration is first built on an empty
 * temporary directory, where built-in defaults apply. It is built again after sshd.properties is
 * written there; now file values win, and a repeated key yields every value in file order.
 * ConnectionTrackingHelper is driven with one Connection, showing that increaseCount is true only
 * for a connection's first session and that decrease returns the remaining count.
 */
package com.sshtools.virtualsshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sshtools.common.Connection;
import com.sshtools.server.SshServerContext;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.apache.sshd.common.session.Session;
import org.junit.Test;

/** The rules the daemon rests on: configuration defaults and the per-connection session count. */
public class RulesTest {

	@Test
	public void configurationFallsBackToDefaultsAndReadsTheFile() throws Exception {
		File dir = Files.createTempDirectory("conf").toFile();
		VirtualConfiguration empty = new VirtualConfiguration(dir);
		assertEquals(4000, empty.getInt("Port"));
		assertEquals("# ", empty.getString("Prompt"));
		assertTrue(empty.getBoolean("SocketOptKeepAlive"));
		assertNull(empty.getString("KerberosServicePrincipal"));
		// An unset password is the shared default instance.
		assertSame(empty.getPassword("KerberosServicePassword"), empty.getPassword("KerberosServicePassword"));
		// The unset default password prints as an empty string.
		assertEquals("", empty.getPassword("KerberosServicePassword").toString());
		assertEquals("com.sshtools.server.jaas.FileAuthenticationProvider", String.join(",", empty.getStringArray("AuthenticationProvider")));

		Files.writeString(new File(dir, "sshd.properties").toPath(),
				"Port=2222\nKerberosServicePassword=secret\nAuthenticationProvider=a|x\nAuthenticationProvider=b\n");
		VirtualConfiguration set = new VirtualConfiguration(dir);
		assertEquals(2222, set.getInt("Port"));
		// "a|x" stays whole, so getStringArray does not split values on '|'.
		assertEquals("a|x,b", String.join(",", set.getStringArray("AuthenticationProvider")));
		assertEquals("secret", new String(set.getPassword("KerberosServicePassword").getValue()));
		// Here a six-character value prints as twelve asterisks, so the mask does not show its
		// length.
		assertEquals("************", set.getPassword("KerberosServicePassword").toString());
	}

	@Test
	public void trackingCountsSessionsPerConnection() {
		ConnectionTrackingHelper helper = new ConnectionTrackingHelper();
		// The proxy answers every Session call with null; it gives Connection a Session object
		// without a real transport.
		Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class }, (p, m, args) -> null);
		Connection<SshServerContext> a = new Connection<SshServerContext>(session, null);
		assertTrue(helper.increaseCount(a));
		// Count goes 1 (true) then 2 (false), and the two decreases return 1 then 0.
		assertFalse(helper.increaseCount(a));
		assertEquals(1, helper.decrease(a));
		assertEquals(0, helper.decrease(a));
		// Once the count is back to 0, the next increase counts as a first session again.
		assertTrue(helper.increaseCount(a));
	}
}
