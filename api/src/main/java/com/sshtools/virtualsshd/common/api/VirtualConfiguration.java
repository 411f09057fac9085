/*
 * Extends Apache Commons PropertiesConfiguration so that each known key has a typed default and a
 * description. The constructor registers every key in a static, name-sorted map shared by all
 * instances, then calls load, which reads sshd.properties from the configuration directory or else
 * a classpath default file. The shadowing getters pass the registered default to the inherited
 * getters, so a key the loaded file leaves unset yields its default.
 */
package com.sshtools.virtualsshd.common.api;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Because attributes is static, constructing a second instance re-registers the same defaults over
 * the first, and any addProperty call is seen by every instance.
 */
public class VirtualConfiguration extends PropertiesConfiguration {

	/*
	 * Default configuration
	 */

	private static final Map<String, Property<?>> attributes = new TreeMap<String, Property<?>>();
	private File configurationDirectory;

	public static final String AUTHORIZED_KEYS_FILE = "AuthorizedKeysFile";

	/*
	 * Configuration Items
	 */

	public final static String AUTHENTICATION_PROVIDER = "AuthenticationProvider";
	public final static String BANNER_MSG = "BannerMsg";
	public final static String CHARSET = "charset";
	public final static String HOME_ROOT = "HomeRoot";
	public final static String VIRTUAL_ROOT = "VirtualRoot";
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
	public final static String LISTENING_INTERFACE = "ListeningInterface";
	public final static String PORT = "Port";
	public final static String MAP_UPNP = "MapUPnP";

	/**
	 * Uses the relative directory conf, resolved against the process working directory, so the
	 * file read is conf/sshd.properties.
	 */
	public VirtualConfiguration() throws ConfigurationException {
		this(new File("conf"));
	}

	public VirtualConfiguration(File configurationDirectory) throws ConfigurationException {
		super();

		/*
		 * Ensure a configuration directory has been specified
		 */
		if (configurationDirectory == null) {
			// Rejected before any defaults are registered or files read, so a null directory
			// leaves the shared map untouched.
			throw new IllegalArgumentException("Configuration directory may not be null");
		}
		this.configurationDirectory = configurationDirectory;

		/*
		 * Create default configuration attributes
		 */

		addProperty(new Property<Boolean>(SOCKET_OPT_KEEP_ALIVE, Boolean.TRUE, "Set the KEEP_ALIVE option on socket connections"));
		// Defaults must be registered before any getter is called, since each getter reads its
		// fallback from this map.
		addProperty(new Property<Boolean>(SOCKET_OPT_TCP_NO_DELAY, Boolean.FALSE, "Set the TCP_NO_DELAY option on socket connections"));
		addProperty(new Property<Boolean>(SOCKET_OPT_REUSE_ADDRESS, Boolean.TRUE, "Set the REUSE_ADDRESS option on socket connections"));
		addProperty(new Property<String>(SOFTWARE_VERSION_COMMENTS, "MaverickSSHD_1.5", "Sets the software version comments"));
		addProperty(new Property<Integer>(MAX_CONNECTIONS, 100, "Sets the maximum number of connections that are allowed"));
		// 128 * 1024 gives a default of 131072 bytes.
		addProperty(new Property<Integer>(MAX_PACKET_LENGTH, 128 * 1024, "Sets the maximum allowed size of a packet"));
		addProperty(new Property<String>(TOO_MANY_CONNECTIONS_MSG, "Too many connections", "Sets message to be sent back to the client when the maximum number of connections has been exceeded."));
		addProperty(new Property<String>(CHARSET, "UTF8", "SFTP Character set encoding."));
		addProperty(new Property<Boolean>(REMOTE_FORWARDING_CANCEL_KILLS_TUNNELS, Boolean.FALSE, "Sets whether cancelling of remote forwards will kill any active tunnels."));
		addProperty(new Property<Integer>(MAX_PK_VERIFICATIONS, 5, "The maximum number of private key verifications"));
		addProperty(new Property<Integer>(MAX_AUTHENTICATIONS, 10, "The maximum number authentication attempts"));
		addProperty(new Property<String>(BANNER_MSG, "", "The message to display to users upon connection"));
		addProperty(new Property<String>(WELCOME_MSG, "Virtual SSHD Interactive Shell", "The message to display when Virutal SSHD Shell starts up"));
		addProperty(new Property<String>(PROMPT, "# ", "The default shell prompt"));
		addProperty(new Property<String>(HOME_ROOT, "home",
				"The default path where user's home directories. If the path is relative, it is relative to the configuration directory."));

		addProperty(new Property<String>(AUTHORIZED_KEYS_FILE, ".ssh/authorized_keys",
				"The location of the file that contains all authorized public keys. This is relative to the users root directory."));

		addProperty(new Property<String>(AUTHENTICATION_PROVIDER, "com.sshtools.server.jaas.FileAuthenticationProvider", "Install an authentication provider class implementation."));
		addProperty(new Property<String>(REQUIRED_AUTHENTICATIONS, "password", "Comma separated list of required authentication methods."));
		addProperty(new Property<String>(ALLOWED_AUTHENTICATIONS, "password,publickey,keyboard-interactive", "Comma separated list of allowed authentication methods."));

		addProperty(new Property<String>(KERBEROS_REALM, "EXAMPLE.COM", "The Kerberos realm to use for GSSAPI authentication"));
		addProperty(new Property<String>(KERBEROS_DC, "localhost", "The address of the Kerberos Domain Controller to use for GSSAPI authentication"));
		// The default is a Password over an empty char array; getPassword returns this same object
		// whenever the key is unset, so a setValue on it changes later results.
		addProperty(new Property<Password>(KERBEROS_SERVICE_PASSWORD, new Password(new char[] {}), "The Kerberos service account password to use for GSSAPI authentication"));
		// A null default means getString returns null for this key when the loaded file does not
		// set it.
		addProperty(new Property<String>(KERBEROS_SERVICE_PRINCIPAL, null, "The Kerberos service account principal to use for GSSAPI authentication"));

		addProperty(new Property<Integer>(PORT, 4000, "Port number on which the server will listen"));
		addProperty(new Property<String>(LISTENING_INTERFACE, "0.0.0.0", "Address of interface on which the server will listen, or 0.0.0.0 to listen on all interfaces"));

		addProperty(new Property<String>(MAP_UPNP, "Off", "External port number and internal IP address any UPnP configured port forwarding will use. "
				+ "Set to Auto to automatically determine the address to use, Off to disable, or <externalPort>:[<internalAddress>] to use a specific target"));
		addProperty(new Property<String>(MAP_UPNP, "Off", "External port number and internal IP address any UPnP configured port forwarding will use. "
				+ "Set to Auto to automatically determine the address to use, Off to disable, or <externalPort>:[<internalAddress>] to use a specific target"));

		addProperty(new Property<String>(FORWARDING_MANAGER_CLASS_NAME, "com.sshtools.server.tunnel.DefaultForwardingManager", "The forwarding manager for socket forwarding"));
		// Runs last, so every key is registered by the time a caller can read a value.
		load();
	}

	/*
	 * The following methods shadow the ones in AbstractConfiguration to support
	 * defaults
	 */

	public String getString(String key) {
		// The key must have been registered through addProperty; for an unknown key attributes.get
		// returns null and this throws NullPointerException. If the file has no value, the
		// registered default is returned, e.g. Prompt yields "# ".
		return super.getString(key, (String) attributes.get(key).getDefaultValue());
	}

	public int getInt(String key) {
		// The default is cast to Integer and unboxed to int, so the key must be registered with a
		// non-null Integer default or a ClassCastException or NullPointerException results; e.g.
		// Port falls back to 4000.
		return super.getInt(key, (Integer) attributes.get(key).getDefaultValue());
	}

	public boolean getBoolean(String key) {
		// Same lookup as getInt with a Boolean default; SocketOptTcpNoDelay falls back to false
		// when unset.
		return super.getBoolean(key, (Boolean) attributes.get(key).getDefaultValue());
	}

	public Password getPassword(String key) {
		// Reads the raw stored value and casts it to String rather than going through getString,
		// so the registered default is consulted only when the raw value is null.
		String pw = (String) getProperty(key);
		// A stored value is copied into a fresh char array by toCharArray, so each call for a set
		// key returns a new Password.
		return pw == null ? (Password) attributes.get(key).getDefaultValue() : new Password(pw.toCharArray());
	}

	public void load() throws ConfigurationException {
		// The file name is fixed; only the directory varies between instances.
		File file = new File(configurationDirectory, "sshd.properties");
		if (file.exists()) {
			// An existing sshd.properties wins outright; the classpath default file is then not
			// read at all.
			load(file);
		} else {
			URL defaultConfig = getClass().getResource("/default-sshd.properties");
			// If the resource is absent too, nothing is loaded and every getter falls back to its
			// registered default.
			if (defaultConfig != null)
				load(defaultConfig);
		}
	}

	public File getConfigurationDirectory() {
		return configurationDirectory;
	}

	public Collection<Property<?>> getProperties() {
		// Returns a view over the shared TreeMap, so entries come in key name order and later
		// addProperty calls show up in it.
		return attributes.values();
	}

	public void addProperty(Property<?> property) {
		// Keyed by name, so registering a name again replaces the earlier entry and its default
		// for all instances.
		attributes.put(property.getName(), property);
	}
}
