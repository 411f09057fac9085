/* Stand-in for the SSH library's public key: a JCE key with its SSH type and fingerprint. */
package com.maverick.ssh.components;

import java.security.PublicKey;

import org.apache.sshd.common.config.keys.KeyUtils;

public class SshPublicKey {

	private final PublicKey key;

	public SshPublicKey(PublicKey key) {
		this.key = key;
	}

	public String getAlgorithm() {
		return KeyUtils.getKeyType(key);
	}

	public String getFingerprint() {
		return KeyUtils.getFingerPrint(key);
	}
}
