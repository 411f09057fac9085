package com.sshtools.virtualsshd.callback.server;

import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshSession;
import com.maverick.util.IOStreamConnector;
import com.sshtools.net.SocketTransport;
import com.sshtools.server.ServerChannel;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.TerminalOutput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.sshd.server.channel.ChannelSession;

/**
 * A callback waiting on this server. Attaching logs in to the client daemon over the callback
 * channel (through a loopback socket that the SSH client connects to) and relays the engineer's
 * console and terminal to a shell there until it ends.
 */
public class CallbackSession {

	static final Log LOG = LogFactory.getLog(CallbackSession.class);

	private final String callbackId, password, clientIdentifier;
	private final InputStream in;
	private final OutputStream out;
	private final ServerChannel channel;
	private String memo;
	private Console console;
	private ChannelSession originatingConnection;
	private TerminalOutput terminal;

	CallbackSession(String callbackId, String password, String clientIdentifier, InputStream in, OutputStream out,
			ServerChannel channel) {
		this.callbackId = callbackId;
		this.password = password;
		this.clientIdentifier = clientIdentifier;
		this.in = in;
		this.out = out;
		this.channel = channel;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setConsole(Console console) {
		this.console = console;
	}

	public void setOriginatingConnection(ChannelSession originatingConnection) {
		this.originatingConnection = originatingConnection;
	}

	public void setTerminal(TerminalOutput terminal) {
		this.terminal = terminal;
	}

	/**
	 * Attaches the engineer to this callback and returns when the shell on the client ends. The
	 * callback leaves the waiting sessions; the client opens a new one when this one ends.
	 */
	public void awaitAttachment(VirtualProcess process) throws IOException {
		CallbackSessionManager.getInstance().removeSession(this);
		LOG.info("Callback " + callbackId + " from " + clientIdentifier + " attached by "
				+ process.getConnection().getUsername() + " on channel " + originatingConnection.getChannelId() + ": " + memo);
		ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = relay) {
				Socket socket = s.accept();
				// The client's SSH connection ends with the callback channel.
				channel.addCloseFutureListener(f -> {
					try {
						socket.close();
					} catch (IOException e) {
						LOG.debug("Close failed", e);
					}
				});
				new IOStreamConnector(in, socket.getOutputStream());
				new IOStreamConnector(socket.getInputStream(), out);
			} catch (IOException e) {
				LOG.error("Callback relay failed", e);
			}
		}, "Callback-relay-" + callbackId).start();

		SshClient ssh;
		try {
			ssh = SshConnector.getInstance().connect(
					new SocketTransport(relay.getInetAddress().getHostAddress(), relay.getLocalPort()), callbackId);
		} catch (SshException e) {
			relay.close();
			channel.close(false);
			throw new IOException("Failed to connect to the callback client. " + e.getMessage());
		}
		try {
			PasswordAuthentication pwd = new PasswordAuthentication();
			pwd.setPassword(password);
			if (ssh.authenticate(pwd) != SshAuthentication.COMPLETE) {
				throw new IOException("The callback client refused the login.");
			}
			SshSession session = ssh.openSessionChannel();
			session.requestPseudoTerminal(terminal.getTerm(), console.getTermwidth(), console.getTermheight(), 0, 0);
			session.startShell();

			// Keys go to the client until its shell ends; polled, so no key is taken after that.
			AtomicBoolean ended = new AtomicBoolean();
			Thread keys = new Thread(() -> {
				byte[] buf = new byte[1024];
				try {
					InputStream input = console.getInput();
					OutputStream shell = session.getOutputStream();
					while (!ended.get()) {
						if (input.available() == 0) {
							Thread.sleep(50);
							continue;
						}
						int r = input.read(buf);
						if (r == -1) {
							break;
						}
						shell.write(buf, 0, r);
						shell.flush();
					}
				} catch (IOException | InterruptedException e) {
					LOG.debug("Callback input ended", e);
				}
			}, "Callback-keys-" + callbackId);
			keys.start();

			InputStream shellOut = session.getInputStream();
			OutputStream screen = terminal.getAttachedOutputStream();
			byte[] buf = new byte[32768];
			int r;
			while ((r = shellOut.read(buf)) != -1) {
				screen.write(buf, 0, r);
				screen.flush();
			}
			ended.set(true);
			keys.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (SshException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			ssh.disconnect();
		}
	}
}
