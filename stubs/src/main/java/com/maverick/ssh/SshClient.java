/* Stand-in for the SSH library's client connection: an Apache SSHD client session. */
package com.maverick.ssh;

import java.io.IOException;
import java.time.Duration;

import org.apache.sshd.client.session.ClientSession;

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

	public void disconnect() {
		session.close(true);
		client.stop();
	}
}
