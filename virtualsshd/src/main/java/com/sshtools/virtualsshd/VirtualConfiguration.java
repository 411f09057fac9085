/*
 * Holds the server's settings. Property definitions, each with a name, a typed default and a
 * description, are registered in a static map; then sshd.properties is read from the configuration
 * directory, or a bundled default file if that is missing. The typed getters ask the Commons
 * Configuration base class for a key and fall back to the registered default, so a setting absent
 * from the file still yields a value. The map is shared by every instance, and a key must be
 * registered before it is read, because the getters look up its default without a null check.
 */
package com.sshtools.virtualsshd;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Virtual SSHD configuration file based on an implementation of Commons
 * Configuration.
 */
public class VirtualConfiguration extends PropertiesConfiguration {

	/**
	 * Static and keyed by property name, so all instances share one set of definitions, and a
	 * later registration under the same name replaces the earlier one. The TreeMap keeps
	 * getProperties in natural String order, so the lowercase "charset" sorts after every
	 * capitalized name.
	 */
	private final static Map<String, Property<?>> attributes = new TreeMap<String, Property<?>>();

	/**
	 * Directory in which load looks for sshd.properties; set once in the constructor and never
	 * null.
	 */
	private File configurationDirectory;

	/**
	 * Each key serves both as a property name in the file and as a lookup key into the definitions
	 * map; it must match a registered definition for the typed getters to work.
	 */
	public final static String AUTHORIZED_KEYS_FILE = "AuthorizedKeysFile";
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
	public final static String SOCKET_OPT_KEEP_ALIVE = "SocketOptKeepAlive";
	public final static String SOCKET_OPT_REUSE_ADDRESS = "SocketOptReuseAddress";
	public final static String SOCKET_OPT_LINGER = "SocketOptLinger";
	public final static String SOCKET_OPT_TCP_NO_DELAY = "SocketOptTcpNoDelay";
	public final static String SOFTWARE_VERSION_COMMENTS = "SoftwareVersionComments";
	public final static String TOO_MANY_CONNECTIONS_MSG = "TooManyConnectionsMsg";
	public final static String WELCOME_MSG = "WelcomeMsg";
	public final static String FORWARDING_MANAGER_CLASS_NAME = "ForwardingManagerClassName";
	public final static String LISTENING_INTERFACE = "ListeningInterface";
	public final static String PORT = "Port";
	public final static String MAP_UPNP = "MapUPnP";
	public final static String IDLE_CONNECTION_TIMEOUT = "IdleConnectionTimeout";
	public final static String CHANNEL_LIMIT = "ChannelLimit";
	public final static String KEEP_ALIVE_DATA_MAX_LENGTH = "KeepAliveDataMaxLength";
	public final static String KEEP_ALIVE_INTERVAL = "KeepAliveInterval";
	public final static String KEY_EXCHANGE_PACKET_LIMIT = "KeyExchangePacketLimit";
	public final static String KEY_EXCHANGE_TRANSFER_LIMIT = "KeyExchangeTransferLimit";
	public final static String ALLOWED_DENIED_KEX = null;
	public final static String DEFAULT_TERMINAL = "DefaultTerminal";
	public final static String SESSION_TIMEOUT = "SessionTimeout";
	public final static String SUPPORTED_CIPHER_CS = "SupportedCipherCS";
	public final static String SUPPORTED_CIPHER_SC = "SupportedCipherSC";
	public final static String PREFERRED_CIPHER_CS = "PreferredCipherCS";
	public final static String PREFERRED_CIPHER_SC = "PreferredCipherSC";
	public final static String SUPPORTED_HMAC_CS = "SupportedHmacCS";
	public final static String SUPPORTED_HMAC_SC = "SupportedHmacSC";
	public final static String PREFERRED_HMAC_CS = "PreferredHmacCS";
	public final static String PREFERRED_HMAC_SC = "PreferredHmacSC";
	public final static String SUPPORTED_COMPRESSION_CS = "SupportedCompressionCS";
	public final static String SUPPORTED_COMPRESSION_SC = "SupportedCompressionSC";
	public final static String PREFERRED_COMPRESSION_CS = "PreferredCompressionCS";
	public final static String PREFERRED_COMPRESSION_SC = "PreferredCompressionSC";
	public final static String SUPPORTED_KEY_EXCHANGES = "SupportedKeyExchanges";
	public final static String COMPRESSION_LEVEL = "CompressionLevel";
	public final static String PREFERRED_KEY_EXCHANGE = "PreferredKeyExchange";

	public VirtualConfiguration() throws ConfigurationException {
		// The default directory is relative, so it resolves against the process's working
		// directory.
		this(new File("conf"));
	}

	public VirtualConfiguration(File configurationDirectory) throws ConfigurationException {
		super();

		// Rejected up front because load builds the file path from this directory.
		if(configurationDirectory == null)
			throw new IllegalArgumentException("Configuration directory may not be null");
		this.configurationDirectory = configurationDirectory;

		// Definitions are registered before load so that getters have a default to fall back on;
		// each call replaces any definition of the same name in the shared map.
		addProperty(new Property<Boolean>(SOCKET_OPT_KEEP_ALIVE, Boolean.TRUE, "Set the KEEP_ALIVE option on socket connections"));
		addProperty(new Property<Boolean>(SOCKET_OPT_TCP_NO_DELAY, Boolean.FALSE, "Set the TCP_NO_DELAY option on socket connections"));
		addProperty(new Property<Boolean>(SOCKET_OPT_REUSE_ADDRESS, Boolean.TRUE, "Set the REUSE_ADDRESS option on socket connections"));
		addProperty(new Property<Integer>(SOCKET_OPT_LINGER, 10, "Set the LINGER option on socket connections"));
		addProperty(new Property<String>(SOFTWARE_VERSION_COMMENTS, "MaverickSSHD_1.5", "Sets the software version comments"));
		addProperty(new Property<Integer>(MAX_CONNECTIONS, 100, "Sets the maximum number of connections that are allowed"));
		// 32768 * 4 gives a default limit of 131072 bytes.
		addProperty(new Property<Integer>(MAX_PACKET_LENGTH, 32768 * 4, "Sets the maximum allowed size of a packet"));
		addProperty(new Property<String>(TOO_MANY_CONNECTIONS_MSG, "Too many connections", "Sets message to be sent back to the client when the maximum number of connections has been exceeded."));
		addProperty(new Property<String>(CHARSET, "UTF8", "SFTP Character set encoding."));
		addProperty(new Property<Boolean>(REMOTE_FORWARDING_CANCEL_KILLS_TUNNELS, Boolean.FALSE, "Sets whether cancelling of remote forwards will kill any active tunnels."));
		addProperty(new Property<Integer>(MAX_PK_VERIFICATIONS, 5, "The maximum number of private key verifications"));
		addProperty(new Property<Integer>(MAX_AUTHENTICATIONS, 10, "The maximum number authentication attempts"));
		addProperty(new Property<String>(BANNER_MSG, "", "The message to display to users upon connection"));
		addProperty(new Property<String>(WELCOME_MSG, "Virtual SSHD Interactive Shell", "The message to display when Virutal SSHD Shell starts up"));
		addProperty(new Property<String>(PROMPT, "# ", "The default shell prompt"));
		addProperty(new Property<String>(HOME_ROOT, "home", "The default path where user's home directories. If the path is relative, it is relative to the configuration directory."));
		addProperty(new Property<String>(VIRTUAL_ROOT, "/", "The default virtual root of a user. The user's home directory will be at this location. You may use the pattern ${username}, for example /home/${username}."));
		addProperty(new Property<String>(AUTHORIZED_KEYS_FILE, ".ssh/authorized_keys", "The location of the file that contains all authorized public keys. This is relative to the users root directory."));
		addProperty(new Property<String>(AUTHENTICATION_PROVIDER, "com.sshtools.server.jaas.FileAuthenticationProvider", "Install an authentication provider class implementation."));
		addProperty(new Property<String>(REQUIRED_AUTHENTICATIONS, "", "Comma separated list of required authentication methods."));
		addProperty(new Property<String>(KERBEROS_REALM, "EXAMPLE.COM", "The Kerberos realm to use for GSSAPI authentication"));
		addProperty(new Property<String>(KERBEROS_DC, "localhost", "The address of the Kerberos Domain Controller to use for GSSAPI authentication"));
		// The default is an empty password, whose toString yields an empty string rather than the
		// mask; getPassword returns this very object when the file has no value.
		addProperty(new Property<Password>(KERBEROS_SERVICE_PASSWORD, new Password(new char[0]), "The Kerberos service account password to use for GSSAPI authentication"));
		// There is no default principal: getString for this key returns null when the file does
		// not set it.
		addProperty(new Property<String>(KERBEROS_SERVICE_PRINCIPAL, null, "The Kerberos service account principal to use for GSSAPI authentication"));
		addProperty(new Property<Integer>(PORT, 4000, "Port number on which the server will listen"));
		addProperty(new Property<String>(LISTENING_INTERFACE, "0.0.0.0", "Address of interface on which the server will listen, or 0.0.0.0 to listen on all interfaces"));
		addProperty(new Property<String>(MAP_UPNP, "Off", "External port number and internal IP address any UPnP configured port forwarding will use. Set to Auto to automatically determine the address to use, Off to disable, or <externalPort>:[<internalAddress>] to use a specific target"));
		addProperty(new Property<String>(MAP_UPNP, "Off", "External port number and internal IP address any UPnP configured port forwarding will use. Set to Auto to automatically determine the address to use, Off to disable, or <externalPort>:[<internalAddress>] to use a specific target"));
		addProperty(new Property<String>(FORWARDING_MANAGER_CLASS_NAME, "com.sshtools.server.tunnel.DefaultForwardingManager", "The forwarding manager for socket forwarding"));
		addProperty(new Property<Integer>(IDLE_CONNECTION_TIMEOUT, 0, "The number of seconds before an idle connection will be timedout and closed."));
		addProperty(new Property<Integer>(CHANNEL_LIMIT, 100, "The maximum number of channels allowed."));
		addProperty(new Property<Integer>(KEEP_ALIVE_DATA_MAX_LENGTH, 512, "The maximum data length for the keep-alive packet. The actual number of bytes is random up to this maximum."));
		addProperty(new Property<Integer>(KEEP_ALIVE_INTERVAL, 30, "The keep-alive interval (in seconds). The server sends an SSH_MSG_IGNORE message every n seconds after no activity on a connection."));
		// Integer.MAX_VALUE is 2147483647, the largest int, used as the default packet count.
		addProperty(new Property<Integer>(KEY_EXCHANGE_PACKET_LIMIT, Integer.MAX_VALUE, "This tells the server how many packets to use before a key exchange."));
		// 1024 * 1024 * 1024 is 1073741824 bytes, which still fits in an int; one more factor of
		// two would overflow.
		addProperty(new Property<Integer>(KEY_EXCHANGE_TRANSFER_LIMIT, 1024 * 1024 * 1024, "This limit tells the server when to force a key exchange. After this number of bytes exchange will be forced."));
		addProperty(new Property<String>(DEFAULT_TERMINAL, "vt100", "The default terminal to execute when the user requests to start a shell."));
		addProperty(new Property<Integer>(SESSION_TIMEOUT, 0, "Sets the session timeout in seconds."));
		addProperty(new Property<String>(PREFERRED_CIPHER_CS, "aes128-cbc", "The preferred client-to-server ciphers."));
		addProperty(new Property<String>(PREFERRED_CIPHER_SC, "aes128-cbc", "The preferred server-to-client ciphers."));
		addProperty(new Property<String>(PREFERRED_HMAC_CS, "hmac-sha1", "The preferred client-to-server MAC."));
		addProperty(new Property<String>(PREFERRED_HMAC_SC, "hmac-sha1", "The preferred client-to-server MAC."));
		addProperty(new Property<String>(PREFERRED_COMPRESSION_CS, "none", "The preferred client-to-server compression algorithm."));
		addProperty(new Property<String>(PREFERRED_COMPRESSION_SC, "none", "The preferred client-to-server compression algorithm."));
		addProperty(new Property<Integer>(COMPRESSION_LEVEL, 6, "Level of compression when compression is enabled."));
		addProperty(new Property<String>(PREFERRED_KEY_EXCHANGE, "diffie-hellman-group-exchange-sha1", "The preferred key exchange mechanism."));
		addProperty(new Property<String>(SUPPORTED_KEY_EXCHANGES, "", "The supported key exchange mechanisms."));
		addProperty(new Property<String>(SUPPORTED_CIPHER_CS, "", "The supported client-to-server ciphers."));
		addProperty(new Property<String>(SUPPORTED_CIPHER_CS, "", "The supported client-to-server ciphers."));
		addProperty(new Property<String>(SUPPORTED_CIPHER_SC, "", "The supported server-to-client ciphers."));
		addProperty(new Property<String>(SUPPORTED_HMAC_CS, "", "The supported client-to-server MAC."));
		addProperty(new Property<String>(SUPPORTED_HMAC_SC, "", "The supported server-to-client MAC."));
		addProperty(new Property<String>(SUPPORTED_COMPRESSION_CS, "", "The supported client-to-server compression algorithm."));
		addProperty(new Property<String>(SUPPORTED_COMPRESSION_SC, "", "The supported server-to-client compression algorithm."));

		// Values read here are stored by the base class and take precedence; the registered
		// defaults are consulted only for keys the file lacks.
		load();
	}

	public String getString(String key) {
		// Falls back to the registered default when the key is absent, for example returning "# "
		// for PROMPT when the file has no Prompt entry. An unregistered key makes attributes.get
		// return null and this line throw NullPointerException. A key whose default is not a
		// String throws ClassCastException.
		return super.getString(key, (String) attributes.get(key).getDefaultValue());
	}

	public int getInt(String key) {
		// For example, with no Port entry, getInt(PORT) returns the registered 4000. The cast
		// requires the key's default to be an Integer.
		return super.getInt(key, (Integer) attributes.get(key).getDefaultValue());
	}

	public boolean getBoolean(String key) {
		// The same fallback applies to Boolean definitions; for example, SocketOptKeepAlive yields
		// true when the file does not set it.
		return super.getBoolean(key, (Boolean) attributes.get(key).getDefaultValue());
	}

	/**
	 * The values of a list key such as AuthenticationProvider; when the file has none, the
	 * registered default as the one value.
	 */
	public String[] getStringArray(String key) {
		// The base class splits values on its list delimiter, comma by default, so
		// RequiredAuthentications=password,publickey gives two elements.
		String[] values = super.getStringArray(key);
		// The fallback array holds getString's result; for REQUIRED_AUTHENTICATIONS that is its
		// empty-string default, so the array has one element rather than none. An unregistered key
		// with no values returns the empty array unchanged.
		return values.length == 0 && attributes.containsKey(key) ? new String[] { getString(key) } : values;
	}

	public Password getPassword(String key) {
		// getProperty returns the raw stored value, which must be a single string here; when the
		// key is absent, the registered default is used.
		String pw = (String) getProperty(key);
		// The fallback is the registered Password object itself, shared by every caller; a value
		// from the file gets a fresh Password on each call.
		return pw == null ? (Password) attributes.get(key).getDefaultValue() : new Password(pw.toCharArray());
	}

	public void load() throws ConfigurationException {
		// Looked for directly inside the configuration directory, for example conf/sshd.properties
		// with the no-argument constructor.
		File file = new File(configurationDirectory, "sshd.properties");
		if (file.exists())
			load(file);
		else {
			// Consulted only when the directory has no sshd.properties; if this classpath resource
			// is also missing, nothing is loaded and the getters return registered defaults.
			URL defaultConfig = getClass().getResource("/default-sshd.properties");
			if (defaultConfig != null)
				load(defaultConfig);
		}
		// The file is set to the directory's sshd.properties whichever source was read, so later
		// file operations such as save target that path.
		setFile(file);
	}

	public File getConfigurationDirectory() {
		return configurationDirectory;
	}

	public Collection<Property<?>> getProperties() {
		// A view of the shared map's values in name order, reflecting later registrations made
		// through any instance.
		return attributes.values();
	}

	public Property<?> getPropertyDefinition(String key) {
		// Returns null for a name with no registered definition.
		return attributes.get(key);
	}

	/**
	 * Add a new property definition
	 * 
	 * @param property
	 */
	public void addProperty(Property<?> property) {
		// Replaces any existing definition with the same name; because the map is static, every
		// instance sees the change.
		attributes.put(property.getName(), property);
	}
}
