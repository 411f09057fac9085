/*
 * Runs an SSH daemon that is reachable only through MINA's in-VM pipe transport, not a network
 * socket, and lets the same process open sessions to it. The inner context factory supplies the
 * authentication provider, a host key loaded from the classpath and an in-memory home root.
 * connect wraps an existing SshChannel in a CallbackPipe attached to the daemon's pipe address,
 * and waitForClose then blocks until that session ends and disposes its connector.
 */
package com.sshtools.virtualsshd.callback.client;

import com.maverick.nio.DaemonContext;
import com.maverick.nio.ListeningInterface;
import com.maverick.ssh.SshChannel;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.auth.DefaultAuthenticationMechanismFactory;
import com.maverick.sshd.auth.jaas.DynamicLoginModule;
import com.maverick.sshd.components.jce.JCEServerComponentManager;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.virtualsshd.VirtualContextFactory;
import com.sshtools.virtualsshd.VirtualSSHD;
import com.sshtools.virtualsshd.common.api.VirtualConfiguration;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.transport.vmpipe.VmPipeAcceptor;
import org.apache.mina.transport.vmpipe.VmPipeAddress;
import org.apache.mina.transport.vmpipe.VmPipeConnector;

public class CallbackSSHD extends VirtualSSHD {
	private static Log log = LogFactory.getLog(CallbackSSHD.class);
	
	
	public final static String INCOMING_CALLBACKS = "__INCOMING_CALLBACKS__";

	/**
	 * Shared by all instances; each constructor call adds it to DynamicLoginModule's group list.
	 */
	static DynamicLoginModule.DynamicPrincipal incomingCallbackGroup = new DynamicLoginModule.DynamicPrincipal(INCOMING_CALLBACKS);

	public static DynamicLoginModule.DynamicPrincipal getIncomingCallbackGroup() {
		return incomingCallbackGroup;
	}



	final static Log LOG = LogFactory.getLog(Callback.class);

	JCEServerComponentManager componentManager;

	public CallbackSSHD() throws SshException {

		DynamicLoginModule.getGroups().addPrincipal(incomingCallbackGroup);

		componentManager = new JCEServerComponentManager();
		// Lets the none cipher be negotiated on connections that use this component manager, which
		// the context factory receives through its constructor.
		componentManager.setEnableNoneCipher(true);
		
	}

	@Override
	protected void configureInterfaces(DaemonContext<SshContext> context) throws IOException {
		// The Port value names an in-VM pipe address rather than a TCP port; connect reads the
		// same key, so the two must agree for callbacks to reach the acceptor.
		context.addListeningInterface(new ListeningInterface(new VmPipeAddress(config.getInt("Port"))));
	}

	@Override
	protected IoAcceptor createIoAcceptor(DaemonContext<SshContext> daemonContext) {
		return new VmPipeAcceptor();
	}

	@Override
	protected VirtualContextFactory createContextFactory(VirtualConfiguration config) throws IOException, SshException {
		// Set on the configuration before the factory is built so the factory sees the RAM-backed
		// home root.
		config.setProperty("HomeRoot", "ram://home");
		return new CallbackContextFactory(config);
	}

	public static void main(String[] args) throws Exception {
		PropertyConfigurator.configure("conf/log4j.properties");

		CallbackSSHD callback = new CallbackSSHD();
		callback.afterPropertiesSet();
		callback.startup();

	}

	public class CallbackContextFactory extends VirtualContextFactory {

		public CallbackContextFactory(VirtualConfiguration config) throws IOException, SshException {
			super(config, componentManager);
		}

		@Override
		protected void createAuthenticationProviders(VirtualConfiguration configuration,
				DefaultAuthenticationMechanismFactory authenticationFactory) {
			authenticationFactory.addProvider(new CallbackAuthenticationProvider());
		}

		@Override
		protected void configureHostKeys(VirtualConfiguration config, SshContext defaultContext) throws IOException {
			try (InputStream resourceAsStream = this.getClass().getResourceAsStream("/META-INF/ssh_host_rsa_key")) {
				if (resourceAsStream == null)
					throw new IOException(
							"Could not find the resource /META-INF/ssh_host_rsa_key. You should generate or export a host key on the "
									+ "server and add it as a classpath resource at this location.");

				SshKeyPair pair = SshPrivateKeyFileFactory.parse(resourceAsStream).toKeyPair(null);
				defaultContext.addHostKey(pair);
				// Falls back to ssh-rsa when PreferredPublicKey is unset, which matches the RSA
				// host key loaded above.
				defaultContext.setPreferredPublicKey(config.getString("PreferredPublicKey", "ssh-rsa"));
			} catch (IOException ex) {
				// IOExceptions, including the missing-resource one, pass through unchanged; any
				// other parse failure is wrapped so the method only throws IOException.
				throw ex;
			} catch (Exception ex) {
				throw new IOException(ex);
			}
		}
	}

	public CallbackPipe connect(SshChannel callbackSession) {
		if (log.isDebugEnabled())
			log.debug("Callback session starting");

		VmPipeConnector connector = new VmPipeConnector();
		
		CallbackPipe pipe = new CallbackPipe(callbackSession);
		connector.setHandler(pipe);
		// Uses the same Port setting as configureInterfaces so the connector reaches the
		// acceptor's pipe address; the pipe, as handler, receives the session's events.
		ConnectFuture future = connector.connect(new VmPipeAddress(getConfiguration().getInt("Port")));
		// Blocks, ignoring interrupts, until the connect attempt finishes, so the pipe is returned
		// only after that point and can then be passed to waitForClose.
		future.awaitUninterruptibly();
		
		return pipe;
	}
	
	/**
	 * Blocks, ignoring interrupts, until the pipe's session closes, then disposes the connector
	 * that made it. The transport thread closes the session when the copy loop ends.
	 */
	public void waitForClose(CallbackPipe pipe) {
		pipe.getSession().getCloseFuture().awaitUninterruptibly();
		pipe.getSession().getService().dispose();
		if (log.isDebugEnabled())
			log.debug("Callback session ended");
		
	}

}
