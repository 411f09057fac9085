/* Stand-in for the SSH library's private key file: a PEM or OpenSSH private key read by Apache SSHD. */
package com.sshtools.components.publickey;

import com.sshtools.components.SshKeyPair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Iterator;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

public class SshPrivateKeyFile {

	private final byte[] data;

	SshPrivateKeyFile(byte[] data) {
		this.data = data;
	}

	public SshKeyPair toKeyPair(String passphrase) throws IOException, InvalidPassphraseException {
		try {
			Iterable<KeyPair> pairs = SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("private key"),
					new ByteArrayInputStream(data), passphrase == null ? null : FilePasswordProvider.of(passphrase));
			Iterator<KeyPair> i = pairs == null ? null : pairs.iterator();
			if (i == null || !i.hasNext()) {
				throw new IOException("No private key in the file");
			}
			return new SshKeyPair(i.next());
		} catch (GeneralSecurityException e) {
			// Any GeneralSecurityException from Apache SSHD is turned into
			// InvalidPassphraseException here, whether or not the passphrase was at fault.
			throw new InvalidPassphraseException(e.getMessage());
		}
	}
}
