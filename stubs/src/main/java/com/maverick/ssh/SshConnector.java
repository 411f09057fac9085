/* Stand-in for the SSH library's client connector: an Apache SSHD client whose host keys are checked by HostKeyVerification. */
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.net.SocketTransport;

import java.io.IOException;
import java.time.Duration;
import java.util.EnumSet;

import org.apache.sshd.client.session.ClientSession;

public class SshConnector {

	private HostKeyVerification knownHosts;

	public static SshConnector getInstance() throws SshException {
		return new SshConnector();
	}

	public void setKnownHosts(HostKeyVerification knownHosts) {
		this.knownHosts = knownHosts;
	}

	/**
	 * Connects on its own to the transport's host and port and never uses the transport's socket,
	 * unlike the library, which runs SSH over the transport it is given.
	 */
	public SshClient connect(SocketTransport transport, String username) throws SshException {
		org.apache.sshd.client.SshClient client = org.apache.sshd.client.SshClient.setUpDefaultClient();
		client.setServerKeyVerifier((session, address, key) -> {
			try {
				return knownHosts == null || knownHosts.verifyHost(transport.getHost(), new SshPublicKey(key));
			} catch (SshException e) {
				return false;
			}
		});
		client.start();
		Duration timeout = Duration.ofMillis(transport.getSoTimeout() > 0 ? transport.getSoTimeout() : 30000);
		try {
			ClientSession session = client.connect(username, transport.getHost(), transport.getPort()).verify(timeout).getSession();
			// The key exchange (and so the host key question) is over before connect returns.
			if (session.waitFor(EnumSet.of(ClientSession.ClientSessionEvent.WAIT_AUTH, ClientSession.ClientSessionEvent.CLOSED),
					Duration.ofMinutes(10)).contains(ClientSession.ClientSessionEvent.CLOSED)) {
				throw new IOException("The connection to " + transport.getHost() + " was closed");
			}
			return new SshClient(client, session, timeout);
		} catch (IOException e) {
			client.stop();
			throw new SshException(e.getMessage(), e);
		}
	}
}
