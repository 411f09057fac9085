/*
 * Builds a fresh SshContext for each incoming connection from a shared VirtualConfiguration.
 * Construction creates the configuration directory and loads or generates host keys, and it fails
 * if neither key is available. Each createContext call starts from a default context and runs the
 * configure steps in parseConfiguration, each of which reads named keys and applies them to that
 * context. Most steps log bad values and carry on. An IOException from the file-transfer or
 * permissions step stops the remaining steps and propagates out of createContext.
 */
package com.sshtools.virtualsshd;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.sshd.AuthenticationPolicy;
import com.maverick.sshd.AuthenticationProvider;
import com.maverick.sshd.DefaultChannelFactory;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.SshContextFactory;
import com.maverick.sshd.auth.DefaultAuthenticationMechanismFactory;
import com.maverick.sshd.components.ServerComponentManager;
import com.maverick.sshd.fs.AbstractFileFactory;
import com.maverick.sshd.fs.AbstractFileSystemFactory;
import com.maverick.sshd.fs.VirtualFileFactory;
import com.maverick.sshd.fs.VirtualMountTemplate;
import com.maverick.sshd.policy.ShellPolicyPermissions;
import com.maverick.sshd.tunnel.ForwardingManager;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.virtualsshd.auth.VirtualAuthenticationProvider;
import com.sshtools.virtualsshd.common.api.VirtualConfiguration;
import com.sshtools.virtualsshd.vfs.VFSFileFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;

public class VirtualContextFactory extends SshContextFactory {

	/**
	 * Read again on every createContext call, so each connection's context is built from the
	 * values the configuration returns at that time.
	 */
	private VirtualConfiguration config;
	private Log log = LogFactory.getLog(VirtualContextFactory.class);

	public VirtualContextFactory(VirtualConfiguration config,
			ServerComponentManager componentManager) throws SshException,
			IOException {
		// Starts with an empty host key array; configureHostKeys then loads or generates the keys.
		super(componentManager, new SshKeyPair[] {});
		this.config = config;
		// The directory is created before the host keys because the key files are loaded from or
		// written to it. The result of mkdirs is not checked.
		config.getConfigurationDirectory().mkdirs();
		configureHostKeys(config);
	}

	public VirtualContextFactory(VirtualConfiguration config)
			throws SshException, IOException {

		this.config = config;

		config.getConfigurationDirectory().mkdirs();

		configureHostKeys(config);
	}

	@Override
	public SshContext createContext(SocketAddress remoteAddress,
			SocketAddress localAddress) throws IOException {
		// The remote and local addresses are not used, so every connection gets the same settings.
		SshContext sshContext = createDefaultContext();

		parseConfiguration(config, sshContext);

		return sshContext;

	}

	protected void parseConfiguration(VirtualConfiguration config,
			SshContext context) throws IOException {

		// configureFileTransfer and configurePermissions are the only steps that throw
		// IOException. If one of them fails, every step after it is skipped for this context.
		configureServer(config, context);
		configureClasses(config, context);
		configureCiphers(config, context);
		configureHmacs(config, context);
		configureKeyExchange(config, context);
		configureCompression(config, context);
		configureFileTransfer(config, context);
		configureForwarding(config, context);
		configureAuthentication(config, context);
		configureAccess(config, context);
		configureConnections(config, context);
		configureSession(config, context);
		configureSocketOptions(config, context);
		configureKerberos(config, context);
		configurePermissions(config, context);
	}

	private void configureClasses(VirtualConfiguration config2,
			SshContext context) {
		// The class named here must have a no-argument constructor and be a DefaultChannelFactory.
		String providerName = config.getString("ChannelFactoryClassName");

		try {
			// It is wrapped in a VirtualChannelFactory so that class-path channel extensions are
			// registered on it.
			VirtualChannelFactory channelFactory = new VirtualChannelFactory();
			channelFactory.initialize(
					(DefaultChannelFactory)Class.forName(providerName).newInstance());
			context.setChannelFactory(channelFactory);
		} catch (Exception e) {
			// A missing class, a wrong type or a failed construction is logged, and the context
			// keeps the channel factory it already had.
			log.error("Could not find ChannelFactory "
					+ providerName);
		}

		providerName = config.getString("ForwardingManagerClassName");

		try {
			// The class is built the same way as the channel factory, and its failures are handled
			// the same way.
			context.setForwardingManager((ForwardingManager) Class.forName(providerName)
					.newInstance());
		} catch (Exception e) {
			log.error("Could not find ForwardingManager "
					+ providerName);
		}

	}

	private void configurePermissions(VirtualConfiguration config,
			SshContext context) throws IOException {
		// The policy is given the configuration directory as a URL string.
		context.setShellPolicy(new ShellPolicyPermissions(config
				.getConfigurationDirectory().toURI().toURL().toExternalForm()));
	}

	private void configureSocketOptions(VirtualConfiguration config,
			SshContext defaultContext) {
		defaultContext
				.setSocketOptionKeepAlive(config.getBoolean("SocketOptKeepAlive"));
		defaultContext
				.setSocketOptionTcpNoDelay(config.getBoolean("SocketOptTcpNoDelay"));
		defaultContext
				.setSocketOptionReuseAddress(config.getBoolean("SocketOptReuseAddress"));
	}

	private void configureKerberos(VirtualConfiguration config,
			SshContext defaultContext) {
		defaultContext.setKerberosRealm(config.getString("KerberosRealm"));
		defaultContext.setKerberosDC(config.getString("KerberosDC"));
		defaultContext.setKerberosServicePassword(config.getPassword(
				"KerberosServicePassword").getValue());
		defaultContext.setKerberosServicePrincipal(config
				.getString("KerberosServicePrincipal"));

	}

	private void configureServer(VirtualConfiguration config,
			SshContext defaultContext) {
		defaultContext.setSoftwareVersionComments(config
				.getString("SoftwareVersionComments"));
		defaultContext.setMaximumConnections(config.getInt("MaxConnections"));
		defaultContext.setMaximumPacketLength(config.getInt("MaxPacketLength"));
		defaultContext.setTooManyConnectionsText(config
				.getString("TooManyConnectionsMsg"));
	}

	private void configureFileTransfer(VirtualConfiguration config,
			SshContext defaultContext) throws IOException {

		String homeRoot = config.getString("HomeRoot");

		try {
			// First tries HomeRoot as a full location that VFS can resolve on its own.
			homeRoot = VFS.getManager().resolveFile(homeRoot).getURL()
					.toExternalForm();
		} catch (FileSystemException e) {
			/*
			 * Check if this is a relative path from the configuration
			 * directory
			 */
			try {
				// Only if that fails is HomeRoot resolved relative to the configuration directory.
				// If this also fails, FileNotFoundException aborts context creation.
				homeRoot = VFS.getManager()
						.resolveFile(config.getConfigurationDirectory(),
								homeRoot).getURL().toExternalForm();
			} catch (Exception e1) {
				e1.printStackTrace();
				throw new FileNotFoundException("HomeRoot " + homeRoot
						+ " was not found");
			}
		}

		if (!homeRoot.endsWith("/")) {
			homeRoot += "/";
		}

		String virtualHome = config.getString("VirtualRoot", "/");
		// Trims a trailing slash except on "/" itself: "/users/" becomes "/users", while "/" stays
		// as it is.
		if (!"/".equals(virtualHome) && virtualHome.endsWith("/"))
			virtualHome = virtualHome.substring(0, virtualHome.length() - 1);

		VFSFileFactory aff = new VFSFileFactory();
		
		VirtualFileFactory vff = new VirtualFileFactory(virtualHome, homeRoot,
				aff);

		// Mounts /tmp on the VFS in-memory "ram" file system, backed by the same VFSFileFactory as
		// the home root.
		vff.addMountTemplate(new VirtualMountTemplate("/tmp", "ram:///tmp", vff, aff));

		defaultContext.setFileSystemFactory(new AbstractFileSystemFactory((AbstractFileFactory) vff));
		defaultContext.setSFTPCharsetEncoding(config.getString("charset"));
	}

	protected void configureForwarding(VirtualConfiguration config,
			SshContext defaultContext) {
		defaultContext
				.setRemoteForwardingCancelKillsTunnels(config
						.getBoolean("RemoteForwardingCancelKillsTunnels"));
	}

	protected void configureAuthentication(VirtualConfiguration configuration,
			SshContext defaultContext) {

		defaultContext.setMaximumPublicKeyVerificationAttempts(configuration
				.getInt("MaxPKVerifications"));

		defaultContext.setMaxAuthentications(configuration
				.getInt("MaxAuthentications"));

		defaultContext
				.setBannerMessage(configuration.getString("BannerMsg"));

		defaultContext.setWelcomeMessage(configuration.getString("WelcomeMsg"));

		String auths = configuration.getString("RequiredAuthentications");
		// An empty value adds no required methods. Otherwise each comma-separated name is mapped
		// to its permission and added to the context's required set.
		if (!"".equals(auths)) {

			// StringTokenizer skips empty tokens, so "password,,publickey" yields two names.
			StringTokenizer t = new StringTokenizer(auths, ",");

			while (t.hasMoreElements()) {

				defaultContext.getRequiredAuthentications().add(
						AuthenticationPolicy
								.getAuthenticationPermission(t.nextToken()));
			}
		}

		auths = configuration.getString("AllowedAuthentications");

		// These names are passed to the mechanism factory. When AllowedAuthentications is empty,
		// the array is empty and the context's allowed authentications are not replaced.
		ArrayList<String> allowed = new ArrayList<String>();
		if (!"".equals(auths)) {

			AuthenticationPolicy allowedAuthentications = new AuthenticationPolicy();
			StringTokenizer t = new StringTokenizer(auths, ",");

			while (t.hasMoreElements()) {
				String method = t.nextToken();
				allowed.add(method);
				allowedAuthentications.add(AuthenticationPolicy
						.getAuthenticationPermission(method));
			}

			defaultContext.setAllowedAuthentications(allowedAuthentications);
		}

		DefaultAuthenticationMechanismFactory authenticationFactory = new DefaultAuthenticationMechanismFactory(
				allowed.toArray(new String[0]), defaultContext);

		// Providers are added to the factory before the factory is installed on the context.
		createAuthenticationProviders(configuration, authenticationFactory);

		defaultContext.setAuthenicationMechanismFactory(authenticationFactory);
	}

	protected void configureAccess(VirtualConfiguration configuration,
			SshContext defaultContext) {

	}

	protected void createAuthenticationProviders(
			VirtualConfiguration configuration,
			DefaultAuthenticationMechanismFactory authenticationFactory) {

		/*
		 * A comma separated list of provider class names; each one is
		 * added to the factory in the order given
		 */
		StringTokenizer t = new StringTokenizer(
				configuration.getString("AuthenticationProviderClassName"),
				",");

		while (t.hasMoreTokens()) {
			try {

				String providerClassName;
				providerClassName = t.nextToken();

				AuthenticationProvider authenticationProvider;
				// Each class needs a no-argument constructor and must be an
				// AuthenticationProvider.
				authenticationProvider = (AuthenticationProvider) Class
						.forName(providerClassName).newInstance();

				// VirtualAuthenticationProvider instances receive the configuration before they
				// are added, so they are set up before the factory can use them.
				if (authenticationProvider instanceof VirtualAuthenticationProvider)
					((VirtualAuthenticationProvider) authenticationProvider)
							.initialise(configuration);

				authenticationFactory.addProvider(authenticationProvider);
			} catch (Exception e) {

				// One bad class name is logged and skipped, and the tokens after it are still
				// tried.
				if (log.isErrorEnabled()) {
					log.error("Could not find authentication provider", e);
				}
			}
		}

	}

	protected void configureConnections(VirtualConfiguration config,
			SshContext defaultContext) {
		// When a key is absent the second argument is used: 0 for idle timeout, 100 channels, 512
		// for keep-alive data length and 30 for keep-alive interval.
		defaultContext.setIdleConnectionTimeoutSeconds(config.getInt(
				"IdleConnectionTimeout", 0));
		defaultContext
				.setChannelLimit(config.getInt("ChannelLimit", 100));
		defaultContext.setKeepAliveDataMaxLength(config.getInt(
				"KeepAliveDataMaxLength", 512));
		defaultContext.setKeepAliveInterval(config.getInt(
				"KeepAliveInterval", 30));
		defaultContext.setKeyExchangePacketLimit(config.getInt(
				"KeyExchangePacketLimit", Integer.MAX_VALUE));
		// The default is 1024 * 1024 * 1024 = 1073741824, which is 2^30.
		defaultContext.setKeyExchangeTransferLimit(config.getInt(
				"KeyExchangeTransferLimit", 1024 * 1024 * 1024));
		// Allowing denied key exchange is off unless configured.
		defaultContext.setAllowDeniedKEX(config.getBoolean("AllowDeniedKex", Boolean.FALSE));
	}

	protected void configureSession(VirtualConfiguration config,
			SshContext defaultContext) {
		defaultContext.setDefaultTerminal(config.getString(
				"DefaultTerminal", "vt100"));
		defaultContext.setSessionTimeout(config.getInt("SessionTimeout",
				300));

	}

	protected void configureCiphers(VirtualConfiguration config,
			SshContext defaultContext) {



		// When the key is absent, the default is the context's own current list, so removeAllBut
		// keeps the existing set. The same pattern is used for MACs, compression and key exchange.
		String supported = config.getString(
				"SupportedCipherCS",
				defaultContext.supportedCiphersCS().list(""));

		defaultContext.supportedCiphersCS().removeAllBut(supported);

		supported = config.getString(
				"SupportedCipherSC",
				defaultContext.supportedCiphersSC().list(""));
		
		defaultContext.supportedCiphersSC().removeAllBut(supported);

		// This runs after the supported sets are trimmed. Any exception is logged with the
		// attempted name, and the remaining steps still run.
		try {
			defaultContext.setPreferredCipherCS(config.getString(
					"PreferredCipherCS", "aes128-cbc"));
		} catch (Exception e) {
			log.error("Could not set preferred cipher client-server to "
					+ config
							.getString("PreferredCipherCS", "aes128-cbc"), e);
		}

		try {
			defaultContext.setPreferredCipherSC(config.getString(
					"PreferredCipherSC", "aes128-cbc"));
		} catch (Exception e) {
			log.error("Could not set preferred cipher server->client to "
					+ config
							.getString("PreferredCipherSC", "aes128-cbc"), e);
		}
	}

	protected void configureHmacs(VirtualConfiguration config,
			SshContext defaultContext) {

		String supported = config.getString("SupportedHmacCS",
				defaultContext.supportedMacsCS().list(""));

		defaultContext.supportedMacsCS().removeAllBut(supported);

		// The key spelling here is the one the configuration must use for the server-to-client MAC
		// list.
		supported = config.getString("SupportedHMacSC", defaultContext
				.supportedMacsSC().list(""));
		
		defaultContext.supportedMacsSC().removeAllBut(supported);

		// Defaults to hmac-sha1 in each direction when no preference is configured. A failure is
		// logged only.
		try {
			defaultContext.setPreferredMacCS(config.getString("PreferredHmacCS",
					"hmac-sha1"));
		} catch (Exception e) {
			log.error("Could not set preferred hmac client-server to "
					+ config.getString("PreferredHmacCS", "hmac-sha1"), e);
		}

		try {
			defaultContext.setPreferredMacSC(config.getString("PreferredHmacSC",
					"hmac-sha1"));
		} catch (Exception e) {
			log.error("Could not set preferred hmac server->client to "
					+ config.getString("PreferredHmacSC", "hmac-sha1"), e);
		}
	}

	protected void configureCompression(VirtualConfiguration config,
			SshContext defaultContext) {
		String supported = config.getString("SupportedCompressionCS",
				defaultContext.supportedCompressionsCS().list(""));
		
		defaultContext.supportedCompressionsCS().removeAllBut(supported);
		
		supported = config.getString("SupportedCompressionSC",
				defaultContext.supportedCompressionsSC().list(""));
		
		defaultContext.supportedCompressionsSC().removeAllBut(supported);

		try {
			// Defaults to "none" in each direction.
			defaultContext.setPreferredCompressionCS(config.getString(
					"PreferredCompressionCS", "none"));
		} catch (Exception e) {
			log.error("Could not set preferred compression client->server to "
					+ config.getString("PreferredCompressionCS", "none"), e);
		}

		try {
			defaultContext.setPreferredCompressionSC(config.getString(
					"PreferredCompressionSC", "none"));
		} catch (Exception e) {
			log.error("Could not set preferred compression server->client to "
					+ config.getString("PreferredCompressionSC", "none"), e);
		}

		// The level defaults to 6 when CompressionLevel is absent.
		defaultContext.setCompressionLevel(config.getInt(
				"CompressionLevel", 6));

	}

	protected void configureKeyExchange(VirtualConfiguration config,
			SshContext defaultContext) {

		String supported = config.getString("SupportedKeyExchanges",
				defaultContext.supportedKeyExchanges().list(""));
		
		defaultContext.supportedKeyExchanges().removeAllBut(supported);

		try {
			// Defaults to diffie-hellman-group-exchange-sha1. A failure to set it is logged and
			// the supported set is left as trimmed.
			defaultContext.setPreferredKeyExchange(config.getString(
					"PreferredKeyExchange", "diffie-hellman-group-exchange-sha1"));
		} catch (Exception e) {
			log.error(
					"Could not set preferred key exchange to "
							+ config.getString("PreferredKeyExchange",
									"diffie-hellman-group-exchange-sha1"), e);
		}
	}

	/**
	 * An RSA key (3072 bits when generated) and a DSA key (1024 bits, the only size ssh-dss keys
	 * take) are each loaded or generated in the configuration directory. A failure on one is
	 * logged and the other is still tried.
	 */
	protected void configureHostKeys(VirtualConfiguration config)
			throws IOException {
		// Counts how many of the two host keys were loaded or generated.
		int keysLoaded = 0;
		try {
			// The inner catch handles SshException and the outer one handles
			// InvalidPassphraseException. In either case the count is not increased and the DSA
			// key is still tried.
			try {
				loadOrGenerateHostKey(new File(config
						.getConfigurationDirectory(), "ssh_host_rsa_key"),
						"ssh-rsa", 3072);
				keysLoaded++;
			} catch (SshException e) {
				log.error("Caught error attempting to load/generate RSA host key", e);
			}

		} catch (InvalidPassphraseException ex) {
			log.error("Caught error attempting to load/generate RSA host key", ex);
		}

		try {
			try {
				loadOrGenerateHostKey(new File(config
						.getConfigurationDirectory(), "ssh_host_dsa_key"),
						"ssh-dss", 1024);
				keysLoaded++;
			} catch (SshException ex) {
				log.error("Caught error attempting to load/generate DSA host key", ex);
			}

		} catch (InvalidPassphraseException ex) {
			log.error("Caught error attempting to load/generate DSA host key", ex);
		}

		// One key is enough: if RSA fails and DSA succeeds, the count is 1 and construction
		// continues. Only when both fail does the constructor throw.
		if (keysLoaded == 0)
			throw new IOException("No hosts keys could be loaded!");

	}

}
