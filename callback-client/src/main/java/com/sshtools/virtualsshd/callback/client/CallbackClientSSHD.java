/*
 * SSH server that runs inside the JVM over MINA's in-memory pipe transport, listening on a
 * VmPipeAddress numbered by the Port setting instead of a network socket. connect bridges an SSH
 * channel into that same address through a CallbackPipe, and waitForClose blocks until the bridged
 * session ends. Its context factory installs a classpath host key, a RAM home root, the callback
 * authentication provider and a printing forwarding manager. When CallbackServer is configured,
 * onStart also launches an outgoing Callback.
 */
package com.sshtools.virtualsshd.callback.client;

import com.maverick.ssh.SshChannel;
import com.sshtools.common.ListeningInterface;
import com.sshtools.components.SshException;
import com.sshtools.components.SshKeyPair;
import com.sshtools.components.publickey.SshPrivateKeyFileFactory;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.auth.DefaultAuthenticationMechanismFactory;
import com.sshtools.server.components.jce.JCEServerComponentManager;
import com.sshtools.server.engine.DaemonContext;
import com.sshtools.server.jaas.DynamicLoginModule;
import com.sshtools.server.mina.MinaVmPipeTransport;
import com.sshtools.virtualsshd.VirtualConfiguration;
import com.sshtools.virtualsshd.VirtualSSHD;
import com.sshtools.virtualsshd.VirtualSSHDContextFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.transport.vmpipe.VmPipeAddress;
import org.apache.mina.transport.vmpipe.VmPipeConnector;

public class CallbackClientSSHD extends VirtualSSHD {

	private static Log log = LogFactory.getLog(CallbackClientSSHD.class);

	public static final String INCOMING_CALLBACKS = "__INCOMING_CALLBACKS__";

	/**
	 * Shared by every instance; the constructor adds it to the dynamic login module's groups.
	 */
	static DynamicLoginModule.DynamicPrincipal incomingCallbackGroup = new DynamicLoginModule.DynamicPrincipal(INCOMING_CALLBACKS);

	public static DynamicLoginModule.DynamicPrincipal getIncomingCallbackGroup() {
		return incomingCallbackGroup;
	}

	final static Log LOG = LogFactory.getLog(Callback.class);

	JCEServerComponentManager componentManager;

	public CallbackClientSSHD() throws SshException {
		super(new MinaVmPipeTransport());
		DynamicLoginModule.getGroups().addPrincipal(incomingCallbackGroup);

		componentManager = new JCEServerComponentManager();
		// The none cipher and none MAC are enabled on the component manager that the context
		// factory later receives, which makes them available for negotiation.
		componentManager.setEnableNoneCipher(true);
		componentManager.setEnableNoneMac(true);
	}

	@Override
	protected void configureInterfaces(DaemonContext context) throws IOException {
		// Port here is a pipe number inside the JVM, and connect dials the same address.
		context.addListeningInterface(new ListeningInterface(
				new VmPipeAddress(config.getInt("Port"))));
	}

	@Override
	protected VirtualSSHDContextFactory createContextFactory(VirtualConfiguration config)
			throws IOException, SshException {
		// Overrides any configured HomeRoot before the factory is created from config.
		config.setProperty("HomeRoot", "ram://home");
		return new CallbackContextFactory(config);
	}

	@Override
	public void onStart() throws IOException {
		super.onStart();
		// The callback the configuration names, if it names a support server.
		if (config.getString("CallbackServer", "").length() > 0) {
			new Callback(this, config).start();
		}
	}

	public static void main(String[] args) throws Exception {
		CallbackClientSSHD callback = new CallbackClientSSHD();
		start(args, callback);
	}
	
	public class CallbackContextFactory extends VirtualSSHDContextFactory {

		public CallbackContextFactory(VirtualConfiguration config)
				throws IOException, SshException {
			// Hands the outer server's component manager, with its none cipher and MAC, to the
			// factory.
			super(config, componentManager);
		}

		@Override
		protected void configureForwarding(VirtualConfiguration config, SshServerContext context) {
			super.configureForwarding(config, context);
			context.setForwardingManager(new CallbackClientForwardingManager());
		}

		@Override
		protected void createAuthenticationProviders(VirtualConfiguration configuration,
				DefaultAuthenticationMechanismFactory authenticationFactory) {
			// There is no super call, so this callback provider is the only one this factory adds.
			authenticationFactory.addProvider(new CallbackAuthenticationProvider());
		}

		@Override
		protected void configureHostKeys(VirtualConfiguration config, SshServerContext defaultContext)
				throws IOException {
			// The host key must be a classpath resource. It is parsed with a null passphrase, and
			// ssh-rsa is preferred unless PreferredPublicKey says otherwise.
			try (InputStream resourceAsStream = getClass().getResourceAsStream("/META-INF/ssh_host_rsa_key")) {
				if (resourceAsStream == null) {
					throw new IOException(
							"Could not find the resource /META-INF/ssh_host_rsa_key. You should generate or export a host key on the server and add it as a classpath resource at this location.");
				}
				SshKeyPair pair = SshPrivateKeyFileFactory.parse(resourceAsStream, componentManager).toKeyPair(null);
				defaultContext.addHostKey(pair);
				defaultContext.setPreferredPublicKey(config.getString("PreferredPublicKey", "ssh-rsa"));
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new IOException(ex);
			}
		}
	}


	public CallbackPipe connect(SshChannel callbackSession) {
		if (log.isDebugEnabled()) {
			log.debug("Callback session starting");
		}
		VmPipeConnector connector = new VmPipeConnector();
		CallbackPipe pipe = new CallbackPipe(callbackSession, connector);
		// The handler is set before connecting so that the pipe sees the new session's events.
		connector.setHandler(pipe);
		ConnectFuture future = connector
				.connect(new VmPipeAddress(getConfiguration().getInt("Port")));
		// Blocks, without interruption, until the connect attempt completes.
		future.awaitUninterruptibly();
		return pipe;
	}
	
	public void waitForClose(CallbackPipe pipe) {
		// Requires the pipe's session to have been set by processStreamIo. Blocks without
		// interruption until that session closes, then releases the pipe and its connector.
		pipe.getSession().getCloseFuture().awaitUninterruptibly();
		pipe.close();
		if (log.isDebugEnabled()) {
			log.debug("Callback session ended");
		}
	}
}
