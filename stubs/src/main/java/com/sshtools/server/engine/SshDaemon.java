/*
 * Stand-in for the SSH library's daemon: startup() calls configure(), starts an Apache SSHD server
 * on the listening interfaces through the transport, then onStart(); shutdown (and JVM exit)
 * calls onShutdown() and stops the server.
 */
package com.sshtools.server.engine;

import com.sshtools.server.SshServerContextFactory;
import com.sshtools.server.SshTransportFactory;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.sshd.server.SshServer;

public abstract class SshDaemon {

	private static final Log LOG = LogFactory.getLog(SshDaemon.class);

	private final SshTransportFactory transportFactory;
	private final DaemonContext daemonContext = new DaemonContext();
	private SshServerContextFactory contextFactory;
	private SshServer server;

	protected SshDaemon(SshTransportFactory transportFactory) {
		this.transportFactory = transportFactory;
	}

	public void setContextFactory(SshServerContextFactory contextFactory) {
		this.contextFactory = contextFactory;
	}

	public SshServerContextFactory getContextFactory() {
		return contextFactory;
	}

	public DaemonContext getDaemonContext() {
		return daemonContext;
	}

	protected abstract void configure(DaemonContext context) throws IOException;

	public void onStart() throws IOException {
	}

	public void onShutdown() {
	}

	public void startup() throws IOException {
		configure(daemonContext);
		server = ServerBridge.createServer(transportFactory, contextFactory, daemonContext);
		server.start();
		onStart();
		Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
	}

	public synchronized void shutdown() {
		if (server != null) {
			onShutdown();
			try {
				server.stop(true);
			} catch (IOException e) {
				LOG.error("Could not stop the server", e);
			}
			server = null;
		}
	}
}
