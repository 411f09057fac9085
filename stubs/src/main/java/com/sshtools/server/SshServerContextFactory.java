/*
 * Stand-in for the SSH library's context factory: creates a context for each connection and
 * loads or generates the host keys (OpenSSH key files, read and written by Apache SSHD).
 */
package com.sshtools.server;

import com.sshtools.components.ComponentManager;
import com.sshtools.components.SshException;
import com.sshtools.components.SshKeyPair;
import com.sshtools.components.publickey.InvalidPassphraseException;
import com.sshtools.components.publickey.SshPrivateKeyFileFactory;
import com.sshtools.server.engine.DaemonContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;

public abstract class SshServerContextFactory {

	private final ComponentManager<?> componentManager;
	private final List<SshKeyPair> hostKeys = new ArrayList<SshKeyPair>();

	public SshServerContextFactory(ComponentManager<?> componentManager, SshKeyPair[] hostKeys) {
		this.componentManager = componentManager;
		this.hostKeys.addAll(Arrays.asList(hostKeys));
	}

	public abstract SshServerContext createContext(SocketAddress remoteAddress, SocketAddress localAddress,
			DaemonContext daemonContext) throws IOException;

	public SshServerContext createDefaultContext(DaemonContext daemonContext) throws IOException {
		SshServerContext context = new SshServerContext(daemonContext, componentManager);
		for (SshKeyPair pair : hostKeys) {
			context.addHostKey(pair);
		}
		return context;
	}

	public void loadOrGenerateHostKey(File file, String type, int bits)
			throws IOException, SshException, InvalidPassphraseException {
		try {
			KeyPair pair;
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					pair = SshPrivateKeyFileFactory.parse(in, componentManager).toKeyPair(null).getKeyPair();
				}
			} else {
				// Only DSA or RSA keys are generated: any type other than ssh-dss gets an RSA key
				// of the given bits, where the library generates the type asked for.
				KeyPairGenerator generator = KeyPairGenerator.getInstance("ssh-dss".equals(type) ? "DSA" : "RSA");
				generator.initialize(bits);
				pair = generator.generateKeyPair();
				try (OutputStream out = new FileOutputStream(file)) {
					OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(pair, type, null, out);
				}
			}
			hostKeys.add(new SshKeyPair(pair));
		} catch (GeneralSecurityException e) {
			throw new SshException(e);
		}
	}
}
