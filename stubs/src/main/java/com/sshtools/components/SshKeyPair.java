/* Stand-in for the SSH library's key pair: a JCE KeyPair. */
package com.sshtools.components;

import java.security.KeyPair;

public class SshKeyPair {

	private final KeyPair keyPair;

	public SshKeyPair(KeyPair keyPair) {
		this.keyPair = keyPair;
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}
}
