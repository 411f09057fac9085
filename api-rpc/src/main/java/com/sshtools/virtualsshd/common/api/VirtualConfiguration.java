/*
 * Holds the SSH server's settings in a properties configuration paired with a table of known keys,
 * each registered with a typed default value and a description. The constructor registers every
 * default, then loads sshd.properties from the given directory or, failing that, a bundled default
 * file from the classpath. The typed getters return the loaded value and fall back to the
 * registered default when the key is absent, so a key must be registered before it is read. The
 * defaults table is static and so is shared by all instances.
 */
package com.sshtools.virtualsshd.common.api;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class VirtualConfiguration extends PropertiesConfiguration {
	
	/**
	 * Static, so every instance shares one table; a TreeMap keeps getProperties in key order, and
	 * re-adding a name replaces its entry, so each constructor call re-registers the same
	 * defaults.
	 */
	private final static Map<String, Property<?>> attributes = new TreeMap<String, Property<?>>();
	
	private File configurationDirectory;
		
	/* Property keys */
	
	public final static String ACCESS_MANAGER_CLASS_NAME = "AccessManagerClassName";
	public final static String ASYNC_FILE_OPERATIONS = "AsyncFileOperations";
	public final static String AUTHENTICATION_PROVIDER_CLASS_NAME = "AuthenticationProviderClassName";
	public final static String AUTHORIZED_KEYS_FILE = "AuthorizedKeysFile";
	public final static String BANNER_MSG = "BannerMsg";
	public final static String CHARSET = "charset";
	public final static String HOME_ROOT = "HomeRoot";
	public static final String VIRTUAL_ROOT = "VirtualRoot";
	public final static String KERBEROS_DC = "KerberosDC";
	public final static String KERBEROS_REALM = "KerberosRealm";
	public final static String KERBEROS_SERVICE_PASSWORD = "KerberosServicePassword";
	public final static String KERBEROS_SERVICE_PRINCIPAL = "KerberosServicePrincipal";
	public final static String MAX_AUTHENTICATIONS = "MaxAuthentications";
	public final static String MAX_CONNECTIONS = "MaxConnections";
	public final static String MAX_PACKET_LENGTH = "MaxPacketLength";
	public final static String MAX_PK_VERIFICATIONS = "MaxPKVerifications";
	public final static String PROMPT = "Prompt";
	public final static String REMOTE_FORWARDING_CANCEL_KILLS_TUNNELS = "RemoteForwardingCancelKillsTunnels";
	public final static String REQUIRED_AUTHENTICATIONS = "RequiredAuthentications";
	public final static String ALLOWED_AUTHENTICATIONS = "AllowedAuthentications";
	public final static String SOCKET_OPT_KEEP_ALIVE = "SocketOptKeepAlive";
	public final static String SOCKET_OPT_REUSE_ADDRESS = "SocketOptReuseAddress";
	public final static String SOCKET_OPT_TCP_NO_DELAY = "SocketOptTcpNoDelay";
	public final static String SOFTWARE_VERSION_COMMENTS = "SoftwareVersionComments";
	public final static String TOO_MANY_CONNECTIONS_MSG = "TooManyConnectionsMsg";
	public final static String WELCOME_MSG = "WelcomeMsg";
	
	public final static String FORWARDING_MANAGER_CLASS_NAME = "ForwardingManagerClassName";
	public final static String CHANNEL_FACTORY_CLASS_NAME = "ChannelFactoryClassName";
	
	public final static String CFG_LISTENING_INTERFACE = "ListeningInterface";
	public final static String CFG_PORT = "Port";
	public final static String CFG_MAP_UPNP = "MapUPnP";
	public final static String CFG_RPC_CONFIGURATION = "RPCConfiguration";
	public final static String CFG_PROMPT = "Prompt";
	
	/**
	 * Defaults are registered before the file is read so that any getter called after construction
	 * finds its fallback; an error while parsing the file propagates as ConfigurationException.
	 */
	public VirtualConfiguration(File configurationDirectory) throws ConfigurationException {
		if(configurationDirectory == null) {
			throw new IllegalArgumentException("Configuration directory may not be null");
		}
		this.configurationDirectory = configurationDirectory;
		
		// Each default's type must match the getter used for its key: getBoolean casts to Boolean
		// and getInt to Integer, so reading MaxConnections with getString would fail on the cast.
		addProperty(new Property<Boolean>(SOCKET_OPT_KEEP_ALIVE, true,  "Set the KEEP_ALIVE option on socket connections")); 
		addProperty(new Property<Boolean>(SOCKET_OPT_TCP_NO_DELAY, false,  "Set the TCP_NO_DELAY option on socket connections")); 
		addProperty(new Property<Boolean>(SOCKET_OPT_REUSE_ADDRESS, true,  "Set the REUSE_ADDRESS option on socket connections")); 
		addProperty(new Property<String>(SOFTWARE_VERSION_COMMENTS, "MaverickSSHD_1.5",  "Sets the software version comments")); 
		// With no MaxConnections entry in the loaded file, getInt(MAX_CONNECTIONS) returns this
		// 100; a file line MaxConnections=50 gives 50.
		addProperty(new Property<Integer>(MAX_CONNECTIONS, 100,  "Sets the maximum number of connections that are allowed")); 
		addProperty(new Property<Integer>(MAX_PACKET_LENGTH, 131072,  "Sets the maximum allowed size of a packet")); 
		addProperty(new Property<String>(TOO_MANY_CONNECTIONS_MSG, "Too many connections",  "Sets message to be sent back to the client when the maximum number of connections has been exceeded.")); 
		addProperty(new Property<Boolean>(ASYNC_FILE_OPERATIONS, true,  "Sets whether asynchronous file operations are used.")); 
		addProperty(new Property<String>(CHARSET, "UTF8",  "SFTP Character set encoding.")); 
		addProperty(new Property<Boolean>(REMOTE_FORWARDING_CANCEL_KILLS_TUNNELS, false,  "Sets whether cancelling of remote forwards will kill any active tunnels.")); 
		addProperty(new Property<String>(AUTHENTICATION_PROVIDER_CLASS_NAME, "com.maverick.sshd.auth.jaas.FileAuthenticationProvider",  "Class name of the driver that provides authentication.")); 
		addProperty(new Property<String>(ACCESS_MANAGER_CLASS_NAME, "com.sshtools.virtualsshd.access.PermissionVirtualAccessManager",  "Class name of the driver that provides access control.")); 
		addProperty(new Property<Integer>(MAX_PK_VERIFICATIONS, 5,  "The maximum number of private key verifications")); 
		addProperty(new Property<Integer>(MAX_AUTHENTICATIONS, 10,  "The maximum number authentication attempts")); 
		addProperty(new Property<String>(BANNER_MSG, "",  "The message to display to users upon connection")); 
		addProperty(new Property<String>(WELCOME_MSG, "Virtual SSHD Interactive Shell",  "The message to display when Virutal SSHD Shell starts up")); 
		addProperty(new Property<String>(PROMPT, "# ",  "The default shell prompt")); 
		addProperty(new Property<String>(HOME_ROOT, "home", "The default path where user's home directories. If the path is relative, it is relative to the configuration directory.")); 
		addProperty(new Property<String>(AUTHORIZED_KEYS_FILE, ".ssh/authorized_keys", "The location of the file that contains all authorized public keys. This is relative to the users root directory.")); 
		addProperty(new Property<String>(REQUIRED_AUTHENTICATIONS, "password", "Comma separated list of required authentication methods."));
		addProperty(new Property<String>(ALLOWED_AUTHENTICATIONS, "password,publickey,keyboard-interactive", "Comma separated list of allowed authentication methods."));
		addProperty(new Property<String>(KERBEROS_REALM, "EXAMPLE.COM", "The Kerberos realm to use for GSSAPI authentication"));
		addProperty(new Property<String>(KERBEROS_DC, "localhost", "The address of the Kerberos Domain Controller to use for GSSAPI authentication"));
		// When the key is absent, getPassword returns this Password over an empty char array
		// rather than null.
		addProperty(new Property<Password>(KERBEROS_SERVICE_PASSWORD, new Password(new char[0]), "The Kerberos service account password to use for GSSAPI authentication"));
		// The default is null, so getString(KERBEROS_SERVICE_PRINCIPAL) returns null when the file
		// leaves it unset.
		addProperty(new Property<String>(KERBEROS_SERVICE_PRINCIPAL, null, "The Kerberos service account principal to use for GSSAPI authentication"));
		// getInt(CFG_PORT) falls back to 4000 when the file has no Port entry.
		addProperty(new Property<Integer>(CFG_PORT, 4000, "Port number on which the server will listen"));
		addProperty(new Property<String>(CFG_LISTENING_INTERFACE, "0.0.0.0", "Address of interface on which the server will listen, or 0.0.0.0 to listen on all interfaces"));
		addProperty(new Property<String>(CFG_MAP_UPNP, "Off", "External port number and internal IP address any UPnP configured port forwarding will use. Set to Auto to automatically determine the address to use, Off to disable, or <externalPort>:[<internalAddress>] to use a specific target"));
		addProperty(new Property<String>(CFG_MAP_UPNP, "Off", "External port number and internal IP address any UPnP configured port forwarding will use. Set to Auto to automatically determine the address to use, Off to disable, or <externalPort>:[<internalAddress>] to use a specific target"));
		addProperty(new Property<String>(CFG_RPC_CONFIGURATION, "/udp.xml", "Location of RPC configuration."));
		addProperty(new Property<String>(CHANNEL_FACTORY_CLASS_NAME, "com.maverick.sshd.DefaultChannelFactory", "The channel factory to use for SSH channel requests"));
		addProperty(new Property<String>(FORWARDING_MANAGER_CLASS_NAME, "com.maverick.sshd.tunnel.DefaultForwardingManager", "The forwarding manager for socket forwarding"));
		
		/* Now load up the values */
		load();
	}
	
	/**
	 * The two-argument super form returns the loaded value or, when the key is absent, the
	 * registered default; the key must have been registered, since the lookup result is
	 * dereferenced without a null check.
	 */
	public String getString(String key) {
		return super.getString(key, (String) attributes.get(key).getDefaultValue());
	}
	
	/**
	 * Same fallback as getString, with the default cast to Integer and unboxed, so the registered
	 * default must be a non-null Integer.
	 */
	public int getInt(String key) {
		return super.getInt(key, (Integer) attributes.get(key).getDefaultValue());
	}
	
	/**
	 * Boolean counterpart: an unset SocketOptTcpNoDelay gives false, and an unset
	 * SocketOptKeepAlive gives true.
	 */
	public boolean getBoolean(String key) {
		return super.getBoolean(key, (Boolean) attributes.get(key).getDefaultValue());
	}
	
	/**
	 * Reads the raw property rather than a string conversion; a present value is copied into a new
	 * Password from its characters, so KerberosServicePassword=secret gives a Password over s, e,
	 * c, r, e, t.
	 */
	public Password getPassword(String key) {
		String pw = (String) getProperty(key);
		return pw == null ? (Password) attributes.get(key).getDefaultValue() : new Password(pw.toCharArray());
	}
	
	/**
	 * Prefers sshd.properties in the configuration directory; only if that file is missing is the
	 * bundled /default-sshd.properties resource read, and if that is absent too nothing is loaded
	 * and every getter returns its registered default.
	 */
	public void load() throws ConfigurationException {
		File file = new File(configurationDirectory, "sshd.properties");	
		if(file.exists()) {			
			load(file);
		}
		else {
			URL defaultConfig = getClass().getResource("/default-sshd.properties");
			if(defaultConfig != null)
				load(defaultConfig);
		}
	}
	
	public File getConfigurationDirectory() {
		return configurationDirectory;
	}

	/**
	 * Returns the live values view of the shared table, ordered by key name, so later addProperty
	 * calls show up in it.
	 */
	public Collection<Property<?>> getProperties() {
		return attributes.values();
	}
	
	/**
	 * Registers or replaces the default and description for the property's name; this touches only
	 * the shared table, not the loaded values.
	 */
	public void addProperty(Property<?> property) {
		attributes.put(property.getName(), property);
	}
}
