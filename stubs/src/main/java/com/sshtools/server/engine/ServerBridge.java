/*
 * Part of the stand-in: builds the Apache SSHD server for a daemon. Each new session gets a
 * context from the context factory, a Connection, and the context's settings that Apache SSHD
 * takes per session; logins, shells, channels and SFTP are answered from that context.
 */
package com.sshtools.server.engine;

import com.sshtools.common.Connection;
import com.sshtools.common.ListeningInterface;
import com.sshtools.components.SshKeyPair;
import com.maverick.sshd.shell.VirtualShell;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.SshServerContextFactory;
import com.sshtools.server.SshTransportFactory;
import com.sshtools.server.sftp.VirtualSftp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.transport.vmpipe.VmPipeAddress;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.compression.BuiltinCompressions;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.session.ServerSessionImpl;

class ServerBridge {

	private static final Log LOG = LogFactory.getLog(ServerBridge.class);

	static SshServer createServer(SshTransportFactory transportFactory, SshServerContextFactory contextFactory, DaemonContext daemonContext)
			throws IOException {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setIoServiceFactoryFactory(transportFactory.createIoServiceFactoryFactory());
		List<String> hosts = new ArrayList<String>();
		for (ListeningInterface li : daemonContext.getListeningInterfaces()) {
			SocketAddress a = li.getAddressToBind();
			if (a instanceof InetSocketAddress) {
				hosts.add(((InetSocketAddress) a).getHostString());
				// Apache SSHD takes one port here, so each interface's port overwrites the one
				// before and every host listens on the last port, where the library binds each
				// interface on its own port.
				sshd.setPort(((InetSocketAddress) a).getPort());
			} else if (a instanceof VmPipeAddress) {
				sshd.setPort(((VmPipeAddress) a).getPort());
			}
		}
		sshd.setHost(hosts.isEmpty() ? null : String.join(",", hosts));

		// A context made at start gives the host keys and the channel types every context has.
		SshServerContext probe = contextFactory.createContext(null, null, daemonContext);
		sshd.setKeyPairProvider(keys(probe));
		sshd.setPasswordAuthenticator((username, password, session) -> {
			Connection<SshServerContext> c = Connection.of(session);
			return c.getContext().getAuthenticationMechanismFactory().verifyPassword(c, username, password);
		});
		sshd.setShellFactory(channel -> {
			Connection<SshServerContext> c = Connection.of(channel.getSession());
			return new VirtualShell(c, c.getContext().getChannelFactory().getCommandFactory(),
					c.getContext().getChannelFactory().getProcessFactory());
		});
		Set<String> types = new LinkedHashSet<String>();
		types.add("session");
		types.add("direct-tcpip");
		types.addAll(probe.getChannelFactory().getChannelTypes());
		List<ChannelFactory> channels = new ArrayList<ChannelFactory>();
		for (String type : types) {
			channels.add(new ChannelFactory() {
				public String getName() {
					return type;
				}

				public Channel createChannel(Session session) throws IOException {
					try {
						return Connection.<SshServerContext> of(session).getContext().getChannelFactory().createChannel(type);
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
			});
		}
		sshd.setChannelFactories(channels);
		sshd.setFileSystemFactory(new VirtualSftp());

		AtomicInteger sessions = new AtomicInteger();
		sshd.addSessionListener(new SessionListener() {
			@Override
			public void sessionCreated(Session session) {
				ServerSessionImpl s = (ServerSessionImpl) session;
				SshServerContext context;
				try {
					context = contextFactory.createContext(s.getClientAddress(), s.getIoSession().getLocalAddress(), daemonContext);
				} catch (IOException e) {
					throw new IllegalStateException("Could not create a context", e);
				}
				new Connection<SshServerContext>(session, context);
				// The count already includes this session, so with a limit of 2 the third
				// concurrent session is refused.
				if (sessions.incrementAndGet() > context.getMaximumConnections()) {
					try {
						s.getIoSession().writeBuffer(new ByteArrayBuffer((context.getTooManyConnectionsText() + "\r\n").getBytes(StandardCharsets.UTF_8)));
					} catch (IOException e) {
						LOG.debug("Could not tell the client", e);
					}
					s.getIoSession().close(false);
					return;
				}
				apply(context, s);
			}

			@Override
			public void sessionClosed(Session session) {
				sessions.decrementAndGet();
			}
		});
		return sshd;
	}

	private static KeyPairProvider keys(SshServerContext context) {
		List<KeyPair> pairs = new ArrayList<KeyPair>();
		for (SshKeyPair p : context.getHostKeys()) {
			pairs.add(p.getKeyPair());
		}
		return KeyPairProvider.wrap(pairs);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void apply(SshServerContext context, ServerSessionImpl s) {
		s.setKeyPairProvider(keys(context));
		// The client-to-server lists serve both directions; the server-to-client factories are
		// never read.
		s.setCipherFactories((List) BuiltinCiphers.parseCiphersList(context.supportedCiphersCS().list("")).getParsedFactories());
		s.setMacFactories((List) BuiltinMacs.parseMacsList(context.supportedMacsCS().list("")).getParsedFactories());
		s.setCompressionFactories((List) BuiltinCompressions.parseCompressionsList(context.supportedCompressionsCS().list("")).getParsedFactories());
		s.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
				BuiltinDHFactories.parseDHFactoriesList(context.supportedKeyExchanges().list("")).getParsedFactories(), ServerBuilder.DH2KEX));
		CoreModuleProperties.SERVER_IDENTIFICATION.set(s, context.getSoftwareVersionComments());
		if (context.getBannerMessage() != null && !context.getBannerMessage().isEmpty()) {
			CoreModuleProperties.WELCOME_BANNER.set(s, context.getBannerMessage());
		}
		CoreModuleProperties.MAX_AUTH_REQUESTS.set(s, context.getMaxAuthentications());
		CoreModuleProperties.IDLE_TIMEOUT.set(s, Duration.ofSeconds(context.getIdleConnectionTimeoutSeconds()));
		LOG.debug("Session " + s + " configured");
	}
}
