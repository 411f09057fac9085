/*
 * Builds the per-connection SSH server contexts for the virtual daemon from a
 * VirtualConfiguration. The constructor does the one-time setup: it creates the configuration
 * directory, starts a commons-vfs manager with no file cache, loads or generates the host keys and
 * discovers shell commands from classpath property files. For each connection, createContext takes
 * a default context and parseConfiguration applies the settings group by group, in a fixed order,
 * ending with the connection manager. The command factory, process factory, VFS manager,
 * forwarding transport and connection manager are each built once and handed to every context.
 */
package com.sshtools.virtualsshd;

import com.sshtools.components.ComponentManager;
import com.sshtools.components.SshException;
import com.sshtools.components.SshKeyPair;
import com.sshtools.components.publickey.InvalidPassphraseException;
import com.sshtools.server.AuthenticationPolicy;
import com.sshtools.server.AuthenticationProvider;
import com.sshtools.server.ConnectionManager;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.SshServerContextFactory;
import com.sshtools.server.auth.DefaultAuthenticationMechanismFactory;
import com.sshtools.server.components.SshKeyExchangeServer;
import com.sshtools.server.engine.DaemonContext;
import com.sshtools.server.fs.VFSFileFactory;
import com.sshtools.server.fs.VirtualFileFactory;
import com.sshtools.server.fs.VirtualMountTemplate;
import com.sshtools.server.mina.MinaForwardingTransport;
import com.sshtools.server.policy.LocalForwardingPolicyPermissions;
import com.sshtools.server.policy.PolicyPermissionsProvider;
import com.sshtools.server.policy.RemoteForwardingPolicyPermissions;
import com.sshtools.server.policy.ShellPolicyPermissions;
import com.sshtools.server.policy.commands.Grant;
import com.sshtools.server.policy.commands.Permissions;
import com.sshtools.server.policy.commands.Revoke;
import com.sshtools.server.sftp.AbstractFileFactory;
import com.sshtools.server.tunnel.ForwardingManager;
import com.sshtools.server.vshell.DefaultVirtualProcessFactory;
import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.ShellCommandFactory;
import com.sshtools.server.vshell.VirtualProcessFactory;
import com.sshtools.virtualsshd.auth.VirtualAuthenticationProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.cache.NullFilesCache;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;

/**
 * Host keys are not given to the superclass constructor (an empty array is passed); they are
 * loaded later by configureHostKeys(config), which the constructor calls.
 */
public class VirtualSSHDContextFactory extends SshServerContextFactory {

	/**
	 * Kept for getConfiguration and read again by every createContext call.
	 */
	private VirtualConfiguration config;
	/**
	 * One instance is attached to every context that parseConfiguration configures.
	 */
	private ConnectionManager connectionManager;
	/**
	 * Filled by configureCommands in the constructor. configurePermissions may later add the
	 * policy commands to this same factory.
	 */
	protected ShellCommandFactory commandFactory;
	protected VirtualProcessFactory processFactory;

	private Log log = LogFactory.getLog(VirtualSSHDContextFactory.class);
	
	/**
	 * A single transport, set on every context by configureForwarding.
	 */
	private MinaForwardingTransport forwardingTransport;
    /**
     * Shared by all contexts. It resolves HomeRoot and serves the /tmp ram mount.
     */
    private StandardFileSystemManager manager;

	/**
	 * The order matters. The configuration directory must exist before the host key files inside
	 * it are loaded or generated. Host keys come before command discovery, so a server with no
	 * usable key fails here with an IOException before any context is built.
	 */
	public VirtualSSHDContextFactory(VirtualConfiguration config, ComponentManager<SshKeyExchangeServer> componentManager) throws SshException, IOException {
		super(componentManager, new SshKeyPair[0]);
		this.config = config;
        forwardingTransport = new MinaForwardingTransport();
        
        config.getConfigurationDirectory().mkdirs();
        
        manager = new StandardFileSystemManager();
        // The files cache must be set before init. With NullFilesCache, resolved file objects are
        // not kept between lookups.
        manager.setFilesCache(new NullFilesCache());
        manager.init();

        configureHostKeys(config);

        /*
         * Create the shell command context
         */
        configureCommands();

        connectionManager = new ConnectionManager();
	}

	/**
	 * A new context is built for each call. The per-context host key hook runs before
	 * parseConfiguration, so settings applied later can rely on the keys already present in the
	 * default context.
	 */
	public SshServerContext createContext(SocketAddress remoteAddress, SocketAddress localAddress, DaemonContext daemonContext) throws IOException {
		SshServerContext con = createDefaultContext(daemonContext);
		configureHostKeys(config, con);
		parseConfiguration(config, con);
		return con;
	}

	/**
	 * Channels are configured before permissions, and both use the shared commandFactory.
	 * Forwarding is set up before authentication, and the connection manager is attached only
	 * after every other group has been applied.
	 */
	protected void parseConfiguration(VirtualConfiguration config, SshServerContext con) throws IOException {

		/* Configure the server */
		configureServer(config, con);

		/* Create and configure a new channel factory */
		configureChannels(config, con);

		/* Configure the cipher algorithms */
		configureCiphers(config, con);

		/* Configure the MAC algorithms */
		configureHmacs(config, con);

		/* Configure the key exchange methods */
		configureKeyExchange(config, con);

		/* Configure the compression algorithms */
		configureCompression(config, con);

		/* Configure the file system */
		configureFileTransfer(config, con);

		/* Configure forwarding */
		configureForwarding(config, con);

		/* Configure authentication */
		configureAuthentication(config, con);

		/* Configure access control */
		configureAccess(config, con);

		/* Configure connections */
		configureConnections(config, con);

		/* Configure sessions */
		configureSession(config, con);

		/* Configure socket options */
		configureSocketOptions(config, con);

		/* Configure Kerberos authentication */
		configureKerberos(config, con);
		
		/* Install the policy commands and permission policies */
		configurePermissions(config, con);
		
		/* Config shell */
		configureShell(config, con);

		con.setConnectionManager(connectionManager);
	}

	/**
	 * Runs once, from the constructor. Each META-INF/virtualsshd-commands.properties on the
	 * classpath maps a command name (the key) to the fully qualified class implementing it (the
	 * value).
	 */
	private void configureCommands() {
        commandFactory = new ShellCommandFactory();
        
        /*
         * Create the process factory to use.
         */
        processFactory = new DefaultVirtualProcessFactory();
        
        /*
         * Discover extra commands. Property files on the classpath map command
         * names to the Java classes that implement them.
         */
        try {

            /*
             * Find the list of all such properties files in the classpath
             */
            Enumeration<URL> e = getClass().getClassLoader().getResources("META-INF/virtualsshd-commands.properties");

            // Several jars may each contribute their own copy of the resource. All of them are
            // processed, in the order the class loader returns them.
            while (e.hasMoreElements()) {

                /*
                 * Load the command name to class mappings from this file.
                 */
                InputStream in = e.nextElement().openStream();
                Properties p = new Properties();

                try {
                    // The stream is closed in finally, so a load error does not leave it open. The
                    // IOException still ends the whole discovery loop.
                    p.load(in);
                } finally {
                    in.close();
                }

                for (Object key : p.keySet()) {
                    try {
                        String clazz = p.getProperty((String) key);
                        log.info("Loading command " + clazz + " and assigning to " + key);
                        // The cast is only a generic cast, so it does not check here that the
                        // loaded class is a ShellCommand.
                        Class<? extends ShellCommand> clz = (Class<? extends ShellCommand>) getClass().getClassLoader().loadClass(clazz);
                        commandFactory.installCommand(key.toString(), clz);
                    } catch (Exception ex) {
                        log.error("Failed to load command " + key + ". ", ex);
                    }
                }
            }
        } catch (IOException ioe) {
            // An IOException from finding or reading a resource stops discovery. Commands
            // installed before it stay registered.
            log.error("Failed to load command extensions.");
        }

	}

    public VirtualConfiguration getConfiguration() {
        return config;
    }
    
    public ShellCommandFactory getCommandFactory() {
    	return commandFactory;
    }

    public VirtualProcessFactory getProcessFactory() {
    	return processFactory;
    }

	protected void configureChannels(VirtualConfiguration config, SshServerContext con) {
		// Each context gets its own channel factory, but all of them wrap the same shared command
		// and process factories.
		VirtualSSHDChannelFactory channelFactory = new VirtualSSHDChannelFactory(commandFactory, processFactory);
		con.setChannelFactory(channelFactory);
	}
	
	private void configureShell(VirtualConfiguration config, SshServerContext con) throws IOException {
		con.setPrompt(config.getString("Prompt"));
		con.setWelcomeText(config.getString("WelcomeMsg"));
	}

	private void configurePermissions(VirtualConfiguration config, SshServerContext con) throws IOException {
		
		// The configuration directory as a URL string, e.g. an existing directory /etc/vsshd gives
		// "file:/etc/vsshd/". File.toURI adds the trailing slash for an existing directory.
		String configuration = config.getConfigurationDirectory().toURI().toURL().toExternalForm();
		
		/* Setup policy */
		SecurityManager securityManager = new SecurityManager();
		
		// The policy provider and the Grant, Revoke and Permissions commands are installed
		// together, once. Later contexts find the provider already installed and skip this block.
		if(!PolicyPermissionsProvider.isInstalled()) {
			try {
				commandFactory.installCommand(Grant.class);
				commandFactory.installCommand(Revoke.class);
				commandFactory.installCommand(Permissions.class);
			} catch (Exception e) {
				// Wrapped as an IOException, so it propagates out of createContext and no context
				// is returned.
				throw new IOException("Failed to install policy commands", e);
			}
			
			PolicyPermissionsProvider.installProvider(configuration);
		}

		// All three policies share the SecurityManager created above. That instance is only
		// constructed here, not set as the system security manager.
		con.setShellPolicy(new ShellPolicyPermissions(securityManager));
		con.setLocalForwardingPolicy(new LocalForwardingPolicyPermissions(securityManager));
		con.setRemoteForwardingPolicy(new RemoteForwardingPolicyPermissions(securityManager));
	}

	/**
	 * Writes these options onto the DaemonContext passed to createContext. Every new context
	 * writes them again.
	 */
	private void configureSocketOptions(VirtualConfiguration config, SshServerContext con) {
		con.getDaemonContext().setSocketOptionKeepAlive(config.getBoolean("SocketOptKeepAlive"));
		con.getDaemonContext().setSocketOptionTcpNoDelay(config.getBoolean("SocketOptTcpNoDelay"));
		con.getDaemonContext().setSocketOptionReuseAddress(config.getBoolean("SocketOptReuseAddress"));
		con.getDaemonContext().setSocketOptionLinger(config.getInt("SocketOptLinger"));		
	}

	private void configureKerberos(VirtualConfiguration config, SshServerContext con) {
		con.setKerberosRealm(config.getString("KerberosRealm"));
		con.setKerberosDC(config.getString("KerberosDC"));
		con.setKerberosServicePassword(config.getPassword("KerberosServicePassword").getValue());
		con.setKerberosServicePrincipal(config.getString("KerberosServicePrincipal"));
	}

	private void configureServer(VirtualConfiguration config, SshServerContext con) {
		con.setSoftwareVersionComments(config.getString("SoftwareVersionComments"));
		con.setMaximumConnections(config.getInt("MaxConnections"));
		con.setMaximumPacketLength(config.getInt("MaxPacketLength"));
		con.setTooManyConnectionsText(config.getString("TooManyConnectionsMsg"));
	}

	public FileSystemManager getFileSystemManager() {
		return manager;
	}

	/**
	 * HomeRoot is first resolved as given, e.g. an absolute path or URI. If that throws, it is
	 * resolved relative to the configuration directory: "home" with directory /etc/vsshd becomes
	 * the URL of /etc/vsshd/home.
	 */
	private void configureFileTransfer(VirtualConfiguration config, SshServerContext con) throws IOException {

		/* Create and configure a new file factory */
        String homeRoot = config.getString("HomeRoot");
        try {
	        homeRoot = manager.resolveFile(homeRoot).getURL().toExternalForm();
        }
        catch(FileSystemException e) {
	        try {
		        homeRoot = manager.resolveFile(config.getConfigurationDirectory(), homeRoot).getURL().toExternalForm();
	        }
	        catch(Exception e2) {
	        	// The message reports HomeRoot as configured, because homeRoot is only reassigned
	        	// on a successful resolve.
	        	e2.printStackTrace();
	        	throw new FileNotFoundException("HomeRoot " + homeRoot + " was not found");
	        }
        }
        
        if(!homeRoot.endsWith("/"))
        	homeRoot += "/";
        
        String virtualHome = config.getString("VirtualRoot");
        // VirtualRoot loses one trailing slash unless it is exactly "/", e.g. "/home/" becomes
        // "/home" while "/" stays "/".
        if(!"/".equals(virtualHome)) {
	        if(virtualHome.endsWith("/")) {
	        	virtualHome = virtualHome.substring(0, virtualHome.length() - 1);
	        }
        }
        
        VFSFileFactory aff = new VFSFileFactory(manager);
        // The default mount maps the virtual root onto homeRoot, and the second argument gives no
        // extra mounts.
        VirtualFileFactory vff = new VirtualFileFactory(
        		new VirtualMountTemplate(virtualHome, homeRoot, aff),
        		new VirtualMountTemplate[] {
        		});
        // /tmp is served from the commons-vfs in-memory ram scheme, through the same manager that
        // every context shares.
        vff.addMountTemplate(new VirtualMountTemplate("/tmp", "ram:///tmp", aff));

		con.setFileFactory(vff);
		con.setSFTPCharsetEncoding(config.getString("charset"));
	}

	/**
	 * The class named by ForwardingManagerClassName is created reflectively through its public
	 * no-argument constructor.
	 */
	protected void configureForwarding(VirtualConfiguration config, SshServerContext con) {
		String providerName = config.getString("ForwardingManagerClassName");
		try {
			con.setForwardingManager((ForwardingManager)Class.forName(providerName).newInstance());
		} catch (Exception e) {
			// Any failure, including a missing name or an unknown class, is only logged. The
			// context keeps whatever forwarding manager it already had.
			log.error("Could not find ForwardingManager " + providerName);
		}
		// The shared transport is set whether or not the manager above was created.
		con.setForwardingTransport(forwardingTransport);
		con.setRemoteForwardingCancelKillsTunnels(config.getBoolean("RemoteForwardingCancelKillsTunnels"));
	}

	protected void configureAuthentication(VirtualConfiguration configuration, SshServerContext con) {
		con.setMaximumPublicKeyVerificationAttempts(configuration.getInt("MaxPKVerifications"));
		con.setMaxAuthentications(configuration.getInt("MaxAuthentications"));
		con.setBannerMessage(configuration.getString("BannerMsg"));
		
		// A comma-separated list, e.g. "publickey,password", becomes two permissions added to the
		// context's required set. An empty string adds nothing.
		String auths = configuration.getString("RequiredAuthentications");
		if(!"".equals(auths)) {
			StringTokenizer t = new StringTokenizer(auths,",");
			while(t.hasMoreElements()) {
				con.getRequiredAuthentications().add(AuthenticationPolicy.getAuthenticationPermission(t.nextToken()));
			}
		}

		/* Authentication providers */
		DefaultAuthenticationMechanismFactory authenticationFactory = new DefaultAuthenticationMechanismFactory();
		createAuthenticationProviders(configuration, authenticationFactory);
		con.setAuthenicationMechanismFactory(authenticationFactory);
	}

	/**
	 * Does nothing here. Subclasses can override it to add access rules; it runs after
	 * authentication is configured.
	 */
	protected void configureAccess(VirtualConfiguration configuration, SshServerContext con) {
	}

	/**
	 * Each AuthenticationProvider value has the form "class|arg|arg". For example
	 * "com.example.Auth|a|b" creates com.example.Auth and calls init with ["a","b"].
	 */
	protected void createAuthenticationProviders(VirtualConfiguration configuration, DefaultAuthenticationMechanismFactory authenticationFactory) {

		/*
		 * Create and configure the authentication providers, as defined in the
		 * configuration.
		 */
		String[] providers = configuration.getStringArray("AuthenticationProvider");
        for(String provider : providers) {
            StringTokenizer t = new StringTokenizer(provider, "|");
            String providerClassName = t.nextToken();
            try {
            	AuthenticationProvider authenticationProvider = (AuthenticationProvider)Class.forName(providerClassName).newInstance();
            	// VirtualAuthenticationProvider instances receive the whole configuration before
            	// init is called with their own arguments.
            	if(authenticationProvider instanceof VirtualAuthenticationProvider) {
                	((VirtualAuthenticationProvider)authenticationProvider).initialise(configuration);
            	}
                List<String> args = new ArrayList<String>();
                while (t.hasMoreTokens()) {
                    args.add(t.nextToken());
                }
                authenticationProvider.init(args.toArray(new String[args.size()]));
                authenticationFactory.addProvider(authenticationProvider);
            } catch (Exception e) {
                // A provider that fails to load or initialise is logged and left out. The other
                // providers are still added.
                log.error("Failed to load authentication provider " + provider, e);
            }
        }
	}

	protected void configureConnections(VirtualConfiguration config, SshServerContext con) {
		con.setIdleConnectionTimeoutSeconds(config.getInt("IdleConnectionTimeout"));
		con.setChannelLimit(config.getInt("ChannelLimit"));
		con.setKeepAliveDataMaxLength(config.getInt("KeepAliveDataMaxLength"));
		con.setKeepAliveInterval(config.getInt("KeepAliveInterval"));
		con.setKeyExchangePacketLimit(config.getInt("KeyExchangePacketLimit"));
		con.setKeyExchangeTransferLimit(config.getInt("KeyExchangeTransferLimit"));
		// Unlike the other settings, ALLOWED_DENIED_KEX has an explicit default of false when it
		// is not configured.
		con.setAllowDeniedKEX(config.getBoolean(VirtualConfiguration.ALLOWED_DENIED_KEX, Boolean.FALSE));
	}

	protected void configureSession(VirtualConfiguration config, SshServerContext con) {
		con.setDefaultTerminal(config.getString("DefaultTerminal"));
		con.setSessionTimeout(config.getInt("SessionTimeout"));
	}

	protected void configureCiphers(VirtualConfiguration config, SshServerContext con) {
		/* Supported ciphers */
		String supported = config.getString("SupportedCipherCS", con.supportedCiphersCS().list(""));
		con.supportedCiphersCS().removeAllBut(supported);
		supported = config.getString("SupportedCipherSC", con.supportedCiphersSC().list(""));
		con.supportedCiphersSC().removeAllBut(supported);

		try {
			// If setting the preferred cipher throws (for example, a name not in the narrowed
			// list), the error is logged and the context's default preference stays.
			con.setPreferredCipherCS(config.getString("PreferredCipherCS"));
		} catch (Exception e) {
			log.error("Could not set preferred cipher client-server to " + config.getString("PreferredCipherCS"), e);
		}
		try {
			con.setPreferredCipherSC(config.getString("PreferredCipherSC"));
		} catch (Exception e) {
			log.error("Could not set preferred cipher server->client to " + config.getString("PreferredCipherSC"), e);
		}
	}

	protected void configureHmacs(VirtualConfiguration config, SshServerContext con) {
		/* Supported MACs */
		String supported = config.getString("SupportedHmacCS", con.supportedMacsCS().list(""));
		con.supportedMacsCS().removeAllBut(supported);
		supported = config.getString("SupportedHmacSC", con.supportedMacsSC().list(""));
		con.supportedMacsSC().removeAllBut(supported);

		try {
			con.setPreferredMacCS(config.getString("PreferredHmacCS"));
		} catch (Exception e) {
			log.error("Could not set preferred hmac client-server to " + config.getString("PreferredHmacCS"), e);
		}
		try {
			con.setPreferredMacSC(config.getString("PreferredHmacSC"));
		} catch (Exception e) {
			log.error("Could not set preferred hmac server->client to " + config.getString("PreferredHmacSC"), e);
		}
	}

	protected void configureCompression(VirtualConfiguration config, SshServerContext con) {

		/* Supported Compression algorithms */
		String supported = config.getString("SupportedCompressionCS", con.supportedCompressionsCS().list(""));
		con.supportedCompressionsCS().removeAllBut(supported);
		supported = config.getString("SupportedCompressionSC", con.supportedCompressionsSC().list(""));
		con.supportedCompressionsSC().removeAllBut(supported);

		/* Defaults */
		try {
			con.setPreferredCompressionCS(config.getString("PreferredCompressionCS"));
		} catch (Exception e) {
			log.error("Could not set preferred compression client->server to " + config.getString("PreferredCompressionCS", "none"), e);
		}
		try {
			con.setPreferredCompressionSC(config.getString("PreferredCompressionSC"));
		} catch (Exception e) {
			log.error("Could not set preferred compression server->client to " + config.getString("PreferredCompressionSC", "none"), e);
		}
		// Applied whether or not the preferred compression settings above succeeded.
		con.setCompressionLevel(config.getInt("CompressionLevel"));
	}

	protected void configureKeyExchange(VirtualConfiguration config, SshServerContext con) {
		/* Supported Key Exchange methods */
		String supported = config.getString("SupportedKeyExchanges", con.supportedKeyExchanges().list(""));
		con.supportedKeyExchanges().removeAllBut(supported);

		/* Defaults */
		try {
			// When no preference is configured, diffie-hellman-group-exchange-sha1 is requested.
			// If that method was removed from the supported list just above, the failure is
			// logged.
			con.setPreferredKeyExchange(config.getString("PreferredKeyExchange", "diffie-hellman-group-exchange-sha1"));
		} catch (Exception e) {
			log.error("Could not set preferred key exchange to " + config.getString("PreferredKeyExchange", "diffie-hellman-group-exchange"), e);
		}
	}

	/**
	 * Per-context host key hook; the keys loaded by configureHostKeys(config) are already in the
	 * default context.
	 */
	protected void configureHostKeys(VirtualConfiguration config, SshServerContext context) throws IOException {
	}

	/**
	 * Each key file in the configuration directory is loaded, or generated if required (RSA at
	 * 3072 bits; DSA at 1024, the only size ssh-dss keys take). A failure on one key is logged
	 * and the next is tried.
	 */
	protected void configureHostKeys(VirtualConfiguration config) throws IOException {
		// Load or generate the host keys if required
		int keysLoaded = 0;
		// The inner catch handles SshException and the outer one InvalidPassphraseException.
		// keysLoaded only increases when loadOrGenerateHostKey returns normally.
		try {
			try {
				// Stored in the configuration directory, which the constructor has already
				// created.
				loadOrGenerateHostKey(new File(config.getConfigurationDirectory(), "ssh_host_rsa_key"), "ssh-rsa", 3072);
				keysLoaded++;
			} catch (SshException e) {
	            log.error("Caught error attempting to load/generate RSA host key", e);
			}
		} catch (InvalidPassphraseException ex) {
			log.error("Caught error attempting to load/generate RSA host key", ex);
		}

		try {
			// Try and load the DSA SSH2 key as well
			try {
				loadOrGenerateHostKey(new File(config.getConfigurationDirectory(), "ssh_host_dsa_key"), "ssh-dss", 1024);
				keysLoaded++;
			} catch (SshException e) {
	            log.error("Caught error attempting to load/generate DSA host key", e);
			}
		} catch (InvalidPassphraseException ex) {
			log.error("Caught error attempting to load/generate DSA host key", ex);
		}

		// One key is enough. For example, if RSA loads and DSA fails, keysLoaded is 1 and startup
		// continues.
		if (keysLoaded == 0) {
			throw new IOException("No hosts keys could be loaded!");
		}
	}

}
