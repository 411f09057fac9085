package com.sshtools.virtualsshd.callback.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sshtools.virtualsshd.TestDaemon;
import com.sshtools.virtualsshd.VirtualSSHD;
import com.sshtools.virtualsshd.callback.client.Callback;
import com.sshtools.virtualsshd.callback.client.CallbackClientSSHD;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Callbacks: the server (with this module) and the callback client started as their mains start
 * them, the client configured to call back to the server; an engineer types into a server shell.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallbackTest {

	static TestDaemon server;
	static CallbackClientSSHD client;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestDaemon();
		File dir = Files.createTempDirectory("callback").toFile();
		Files.writeString(new File(dir, "sshd.properties").toPath(), "ListeningInterface=127.0.0.1\nMapUPnP=Off\nPort="
				+ (server.port + 1) + "\nCallbackServer=127.0.0.1:" + server.port
				+ "\nCallbackUsername=alice\nCallbackPassword=secret\nClientIdentifier=test-client\nCallbackMemo=printer\n");
		Thread t = new Thread(() -> {
			try {
				CallbackClientSSHD.main(new String[] { "-c", dir.getPath() });
			} catch (InterruptedException e) {
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		await(() -> VirtualSSHD.getInstance() instanceof CallbackClientSSHD);
		client = (CallbackClientSSHD) VirtualSSHD.getInstance();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long until = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < until);
			Thread.sleep(100);
		}
	}

	static Callback waitingCallback() throws InterruptedException {
		await(() -> !Callback.getCallbacks().isEmpty()
				&& CallbackSessionManager.getInstance().getSession(Callback.getCallbacks().get(0).getCallbackId()) != null);
		return Callback.getCallbacks().get(0);
	}

	@Test
	public void attachGivesTheEngineerTheClientShellUntilHeLeaves() throws Exception {
		Callback callback = waitingCallback();
		String id = callback.getCallbackId();
		TestDaemon.Shell shell = server.shell("alice");
		assertEquals("reinitiate nosuch memo\r\n\r\n# ", shell.run("reinitiate nosuch memo"));

		shell.type("reinitiate " + id + " \"printer issue\"\r");
		shell.expect("Virtual SSHD Interactive Shell");
		shell.expect("# ");
		String list = shell.run("active-callbacks");
		assertTrue(list, list.matches("(?s).*127\\.0\\.0\\.1:" + server.port + " +Active +" + id + " +59m.*"));
		String details = shell.run("active-callbacks " + id);
		assertTrue(details, details.contains("Id: " + id) && details.contains("Client: test-client") && details.contains("Memo: printer"));
		long ttl = callback.getTimeToLive();
		shell.run("active-callbacks -i 60 " + id);
		assertEquals(ttl + 60000, callback.getTimeToLive());
		shell.type("active-callbacks " + id.substring(0, 3) + "\t");
		shell.expect(id);
		assertTrue(shell.run("").contains("TTL: 61m"));
		assertTrue(shell.run("iface").contains("127.0.0.1"));

		// Ctrl+D leaves the client's shell; the callback waits again.
		shell.type("\u0004");
		shell.expect(id + "\r\n# ");
		waitingCallback();
		assertEquals(id, Callback.getCallbacks().get(0).getCallbackId());
		// The finished session's connector is gone; only the waiting one remains.
		await(callback::isCallbackActive);
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("VmPipeConnector-")).count());
		shell.close();
	}

	@Test
	public void stopCallbackEndsTheCallbackToThatServer() throws Exception {
		String id = waitingCallback().getCallbackId();
		TestDaemon.Shell shell = server.shell("alice");
		shell.type("reinitiate " + id + " memo\r");
		shell.expect("Virtual SSHD Interactive Shell");
		shell.expect("# ");
		assertTrue(shell.run("stop-callback nosuch").contains("No callback connected to nosuch"));
		shell.type("stop-callback 127.0.0.1\r");
		// The engineer's session rides on the callback: it ends, and the server's prompt returns.
		shell.expect(id + "\r\n# ");
		assertTrue(Callback.getCallbacks().isEmpty());
		await(() -> CallbackSessionManager.getInstance().getSession(id) == null);
		shell.close();
	}

	@Test
	public void timeToLiveEndsTheCallbackByItself() throws Exception {
		client.getConfiguration().setProperty("CallbackTimeToLive", "3");
		Callback callback = new Callback(client, client.getConfiguration());
		callback.start();
		waitingCallback();
		assertTrue(callback.getRemainingTime() > 0 && callback.getRemainingTime() <= 3000);
		await(() -> Callback.getCallbacks().isEmpty()
				&& CallbackSessionManager.getInstance().getSession(callback.getCallbackId()) == null);
		assertEquals(0, callback.getRemainingTime());
	}

	@Test
	public void waitingCallbackEndsWhenTheServerStops() throws Exception {
		client.getConfiguration().setProperty("CallbackTimeToLive", "3600");
		new Callback(client, client.getConfiguration()).start();
		waitingCallback();
		server.stop();
		await(() -> Callback.getCallbacks().isEmpty());
	}
}
