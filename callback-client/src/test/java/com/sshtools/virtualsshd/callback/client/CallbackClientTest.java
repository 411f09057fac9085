package com.sshtools.virtualsshd.callback.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sshtools.components.publickey.SshPrivateKeyFileFactory;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.tunnel.ForwardingChannel;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.TerminalOutput;
import com.sshtools.virtualsshd.VirtualConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.PosixParser;
import org.junit.Test;

/** The client daemon's context and the rules of active-callbacks. */
public class CallbackClientTest {

	@Test
	public void clientContextHasTheShippedHostKeyAndPrintsEachLocalForwarding() throws Exception {
		VirtualConfiguration config = new VirtualConfiguration(Files.createTempDirectory("client").toFile());
		CallbackClientSSHD client = new CallbackClientSSHD();
		SshServerContext context = client.new CallbackContextFactory(config).createContext(null, null, client.getDaemonContext());
		// The shipped RSA key replaces the one generated in the configuration directory.
		PublicKey shipped = SshPrivateKeyFileFactory.parse(getClass().getResourceAsStream("/META-INF/ssh_host_rsa_key"), null)
				.toKeyPair(null).getKeyPair().getPublic();
		assertEquals(1, context.getHostKeys().stream().filter(k -> k.getKeyPair().getPublic().equals(shipped)).count());
		assertEquals(1, context.getHostKeys().stream().filter(k -> k.getKeyPair().getPublic().getAlgorithm().equals("RSA")).count());

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Socket[] connected = new Socket[1];
		try (ServerSocket target = new ServerSocket(0)) {
			ForwardingChannel channel = new ForwardingChannel() {
				public String getHost() {
					return "127.0.0.1";
				}

				public int getPort() {
					return target.getLocalPort();
				}

				public String getOriginatingHost() {
					return "127.0.0.2";
				}

				public int getOriginatingPort() {
					return 5555;
				}

				public void connect(Socket socket) {
					connected[0] = socket;
				}
			};
			System.setOut(new PrintStream(printed, true));
			context.getForwardingManager().createLocalForwardingInterface().openLocalForwarding(channel);
			System.setOut(stdout);
			assertEquals("Opening 127.0.0.1:" + target.getLocalPort() + " > 127.0.0.2:5555\n", printed.toString());
			assertEquals(target.getLocalPort(), connected[0].getPort());
			connected[0].close();
		} finally {
			System.setOut(stdout);
		}
	}

	private static String run(String... args) throws Exception {
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		TerminalOutput terminal = new TerminalOutput(screen, "dumb", 80, 24);
		Console console = new Console(new ByteArrayInputStream(new byte[0]), screen, terminal);
		ActiveCallbacks command = new ActiveCallbacks();
		CommandLine cli = new PosixParser().parse(command.getOptions(), args);
		command.run(cli, new VirtualProcess(null, console, terminal, null, null, null));
		return new String(screen.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void activeCallbacksListsStatusAndTimeLeftExtendsAndCompletes() throws Exception {
		VirtualConfiguration config = new VirtualConfiguration(Files.createTempDirectory("client").toFile());
		config.setProperty("CallbackServer", "127.0.0.1:2222");
		config.setProperty("CallbackMemo", "Printer");
		config.setProperty("CallbackTimeToLive", "150");
		Callback callback = new Callback(null, config);
		try {
			String id = callback.getCallbackId();
			assertTrue(run("active-callbacks").matches("(?s).*127\\.0\\.0\\.1:2222 +Idle +" + id + " +2m.*"));
			// -i is in seconds; the time left shows seconds under a minute.
			run("active-callbacks", "-i", "-120", id);
			assertEquals(30000, callback.getTimeToLive());
			String details = run("active-callbacks", id);
			assertTrue(details, details.matches("(?s).*Remaining time: [12]?[0-9]s.*TTL: 30s.*"));
			try {
				run("active-callbacks", "nosuch");
				fail();
			} catch (IOException e) {
				assertEquals("No such callback.", e.getMessage());
			}
			List<String> candidates = new ArrayList<String>();
			new ActiveCallbacks().complete("pri", 0, candidates);
			new ActiveCallbacks().complete(id.substring(0, 2).toUpperCase(), 0, candidates);
			assertEquals("[Printer, " + id + "]", candidates.toString());
		} finally {
			callback.stopCallback();
		}
	}
}
