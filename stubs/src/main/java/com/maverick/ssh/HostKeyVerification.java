/* Stand-in for the SSH library's host key check of the client. */
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

public interface HostKeyVerification {

	boolean verifyHost(String host, SshPublicKey pk) throws SshException;
}
