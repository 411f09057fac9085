/* Stand-in for the SSH library's private key file reader: the file is kept, Apache SSHD reads the key. */
package com.sshtools.components.publickey;

import com.sshtools.components.ComponentManager;

import java.io.IOException;
import java.io.InputStream;

public class SshPrivateKeyFileFactory {

	public static SshPrivateKeyFile parse(InputStream in, ComponentManager<?> componentManager) throws IOException {
		return new SshPrivateKeyFile(in.readAllBytes());
	}
}
