/* Stand-in for the SSH library's client connection: an Apache SSHD client session. */
package com.maverick.ssh;

import java.io.IOException;
import java.time.Duration;
import java.util.EnumSet;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.session.ConnectionService;

public class SshClient {

	private final org.apache.sshd.client.SshClient client;
	private final ClientSession session;
	private final Duration timeout;

	SshClient(org.apache.sshd.client.SshClient client, ClientSession session, Duration timeout) {
		this.client = client;
		this.session = session;
		this.timeout = timeout;
	}

	public int authenticate(SshAuthentication authentication) throws SshException {
		session.addPasswordIdentity(((PasswordAuthentication) authentication).getPassword());
		try {
			session.auth().verify(timeout);
			return SshAuthentication.COMPLETE;
		} catch (IOException e) {
			return SshAuthentication.FAILED;
		}
	}

	public SshSession openSessionChannel() throws SshException {
		try {
			return new SshSession(session.createShellChannel(), timeout);
		} catch (IOException e) {
			throw new SshException(e.getMessage(), e);
		}
	}

	/** Opens a channel of the given type and waits until the server has opened it. */
	public SshChannel openChannel(String type) throws SshException {
		SshChannel channel = new SshChannel(type, timeout);
		try {
			session.getService(ConnectionService.class).registerChannel(channel.channel);
			channel.opened = channel.channel.open();
			channel.waitForOpen();
			return channel;
		} catch (IOException e) {
			throw new SshException(e.getMessage(), e);
		}
	}

	/** Tells the server before the connection closes, so that it ends the connection too. */
	public void disconnect() {
		try {
			session.disconnect(SshConstants.SSH2_DISCONNECT_BY_APPLICATION, "Disconnected");
			session.waitFor(EnumSet.of(ClientSession.ClientSessionEvent.CLOSED), timeout);
		} catch (IOException e) {
			// already closed
		}
		session.close(true);
		client.stop();
	}
}
