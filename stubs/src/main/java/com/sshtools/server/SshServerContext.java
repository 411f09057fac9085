/*
 * Stand-in for the SSH library's per-connection server context. It keeps every setting it is
 * given; ServerBridge applies those Apache SSHD takes to the connection's session.
 */
package com.sshtools.server;

import com.sshtools.components.ComponentFactory;
import com.sshtools.components.ComponentManager;
import com.sshtools.components.SshException;
import com.sshtools.components.SshKeyPair;
import com.sshtools.server.auth.DefaultAuthenticationMechanismFactory;
import com.sshtools.server.engine.DaemonContext;
import com.sshtools.server.mina.MinaForwardingTransport;
import com.sshtools.server.policy.LocalForwardingPolicyPermissions;
import com.sshtools.server.policy.RemoteForwardingPolicyPermissions;
import com.sshtools.server.policy.ShellPolicyPermissions;
import com.sshtools.server.sftp.AbstractFileFactory;
import com.sshtools.server.tunnel.ForwardingManager;
import com.sshtools.server.vshell.VirtualChannelFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.compression.BuiltinCompressions;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.server.ServerBuilder;

public class SshServerContext {

	private final DaemonContext daemonContext;
	private final List<SshKeyPair> hostKeys = new ArrayList<SshKeyPair>();
	private final List<String> requiredAuthentications = new ArrayList<String>();
	private final ComponentFactory ciphersCS, ciphersSC, macsCS, macsSC, compressionsCS, compressionsSC, keyExchanges;

	private String preferredPublicKey, softwareVersionComments, tooManyConnectionsText, bannerMessage, prompt, welcomeText;
	private String sftpCharsetEncoding, defaultTerminal;
	private String kerberosRealm, kerberosDC, kerberosServicePrincipal;
	private char[] kerberosServicePassword;
	private int maximumConnections, maximumPacketLength, maxAuthentications, maximumPublicKeyVerificationAttempts;
	private int idleConnectionTimeoutSeconds, channelLimit, keepAliveDataMaxLength, keepAliveInterval;
	private int keyExchangePacketLimit, keyExchangeTransferLimit, sessionTimeout, compressionLevel;
	private boolean allowDeniedKEX, remoteForwardingCancelKillsTunnels;
	private VirtualChannelFactory channelFactory;
	private AbstractFileFactory<?> fileFactory;
	private ForwardingManager forwardingManager;
	private MinaForwardingTransport forwardingTransport;
	private ShellPolicyPermissions shellPolicy;
	private LocalForwardingPolicyPermissions localForwardingPolicy;
	private RemoteForwardingPolicyPermissions remoteForwardingPolicy;
	private DefaultAuthenticationMechanismFactory authenticationMechanismFactory;
	private ConnectionManager connectionManager;

	public SshServerContext(DaemonContext daemonContext, ComponentManager<?> componentManager) {
		this.daemonContext = daemonContext;
		// The lists come from Apache SSHD's built-in algorithms that report isSupported, not from
		// the library's own components; the none cipher joins only when the component manager
		// enables it, and the none-MAC setting is never read in this stub.
		List<String> ciphers = names(BuiltinCiphers.VALUES.stream().filter(c -> c.isSupported() && c != BuiltinCiphers.none)
				.collect(Collectors.toList()));
		if (componentManager.isNoneCipherEnabled()) {
			ciphers.add(BuiltinCiphers.none.getName());
		}
		List<String> macs = names(BuiltinMacs.VALUES.stream().filter(m -> m.isSupported()).collect(Collectors.toList()));
		List<String> compressions = names(BuiltinCompressions.VALUES.stream().filter(c -> c.isSupported()).collect(Collectors.toList()));
		ciphersCS = new ComponentFactory(ciphers);
		ciphersSC = new ComponentFactory(ciphers);
		macsCS = new ComponentFactory(macs);
		macsSC = new ComponentFactory(macs);
		compressionsCS = new ComponentFactory(compressions);
		compressionsSC = new ComponentFactory(compressions);
		keyExchanges = new ComponentFactory(names(BuiltinDHFactories.VALUES.stream().filter(k -> k.isSupported())
				.collect(Collectors.toList())));
		// Apache SSHD's own defaults lead; the other algorithms it knows follow.
		for (ComponentFactory f : new ComponentFactory[] { ciphersCS, ciphersSC }) {
			prefer(f, ServerBuilder.DEFAULT_CIPHERS_PREFERENCE);
		}
		for (ComponentFactory f : new ComponentFactory[] { macsCS, macsSC }) {
			prefer(f, ServerBuilder.DEFAULT_MAC_PREFERENCE);
		}
		prefer(keyExchanges, ServerBuilder.DEFAULT_KEX_PREFERENCE);
	}

	private static List<String> names(List<? extends NamedResource> l) {
		return l.stream().map(NamedResource::getName).collect(Collectors.toCollection(ArrayList::new));
	}

	private static void prefer(ComponentFactory f, List<? extends NamedResource> defaults) {
		for (int i = defaults.size() - 1; i >= 0; i--) {
			String name = defaults.get(i).getName();
			if (f.getNames().remove(name)) {
				f.getNames().add(0, name);
			}
		}
	}

	public DaemonContext getDaemonContext() {
		return daemonContext;
	}

	/** One key per algorithm: a later key replaces the one before. */
	public void addHostKey(SshKeyPair pair) {
		String algorithm = pair.getKeyPair().getPublic().getAlgorithm();
		hostKeys.removeIf(k -> k.getKeyPair().getPublic().getAlgorithm().equals(algorithm));
		hostKeys.add(pair);
	}

	public List<SshKeyPair> getHostKeys() {
		return hostKeys;
	}

	/**
	 * This setting is only stored in this stub, and nothing reorders host key algorithms by it,
	 * whereas the library offers the preferred public key type first.
	 */
	public void setPreferredPublicKey(String preferredPublicKey) {
		this.preferredPublicKey = preferredPublicKey;
	}

	public ComponentFactory supportedCiphersCS() {
		return ciphersCS;
	}

	public ComponentFactory supportedCiphersSC() {
		return ciphersSC;
	}

	public ComponentFactory supportedMacsCS() {
		return macsCS;
	}

	public ComponentFactory supportedMacsSC() {
		return macsSC;
	}

	public ComponentFactory supportedCompressionsCS() {
		return compressionsCS;
	}

	public ComponentFactory supportedCompressionsSC() {
		return compressionsSC;
	}

	public ComponentFactory supportedKeyExchanges() {
		return keyExchanges;
	}

	public void setPreferredCipherCS(String name) throws SshException {
		ciphersCS.setPreferred(name);
	}

	/**
	 * ServerBridge builds each session from the client-to-server factories alone, so this and the
	 * other server-to-client setters change nothing in this stub, though SSH negotiates each
	 * direction on its own.
	 */
	public void setPreferredCipherSC(String name) throws SshException {
		ciphersSC.setPreferred(name);
	}

	public void setPreferredMacCS(String name) throws SshException {
		macsCS.setPreferred(name);
	}

	public void setPreferredMacSC(String name) throws SshException {
		macsSC.setPreferred(name);
	}

	public void setPreferredCompressionCS(String name) throws SshException {
		compressionsCS.setPreferred(name);
	}

	public void setPreferredCompressionSC(String name) throws SshException {
		compressionsSC.setPreferred(name);
	}

	public void setPreferredKeyExchange(String name) throws SshException {
		keyExchanges.setPreferred(name);
	}

	/**
	 * The compression level is only stored here and is never passed to Apache SSHD.
	 */
	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}

	public void setSoftwareVersionComments(String softwareVersionComments) {
		this.softwareVersionComments = softwareVersionComments;
	}

	public String getSoftwareVersionComments() {
		return softwareVersionComments;
	}

	public void setMaximumConnections(int maximumConnections) {
		this.maximumConnections = maximumConnections;
	}

	public int getMaximumConnections() {
		return maximumConnections;
	}

	/**
	 * Like the other setters here that have no getter, this one only keeps the value, and
	 * ServerBridge never reads it, where the library applies it to the connection.
	 */
	public void setMaximumPacketLength(int maximumPacketLength) {
		this.maximumPacketLength = maximumPacketLength;
	}

	public void setTooManyConnectionsText(String tooManyConnectionsText) {
		this.tooManyConnectionsText = tooManyConnectionsText;
	}

	public String getTooManyConnectionsText() {
		return tooManyConnectionsText;
	}

	public void setChannelFactory(VirtualChannelFactory channelFactory) {
		this.channelFactory = channelFactory;
	}

	public VirtualChannelFactory getChannelFactory() {
		return channelFactory;
	}

	public void setFileFactory(AbstractFileFactory<?> fileFactory) {
		this.fileFactory = fileFactory;
	}

	public AbstractFileFactory<?> getFileFactory() {
		return fileFactory;
	}

	public void setSFTPCharsetEncoding(String sftpCharsetEncoding) {
		this.sftpCharsetEncoding = sftpCharsetEncoding;
	}

	public void setForwardingManager(ForwardingManager forwardingManager) {
		this.forwardingManager = forwardingManager;
	}

	public ForwardingManager getForwardingManager() {
		return forwardingManager;
	}

	public void setForwardingTransport(MinaForwardingTransport forwardingTransport) {
		this.forwardingTransport = forwardingTransport;
	}

	public void setRemoteForwardingCancelKillsTunnels(boolean remoteForwardingCancelKillsTunnels) {
		this.remoteForwardingCancelKillsTunnels = remoteForwardingCancelKillsTunnels;
	}

	public void setMaximumPublicKeyVerificationAttempts(int maximumPublicKeyVerificationAttempts) {
		this.maximumPublicKeyVerificationAttempts = maximumPublicKeyVerificationAttempts;
	}

	public void setMaxAuthentications(int maxAuthentications) {
		this.maxAuthentications = maxAuthentications;
	}

	public int getMaxAuthentications() {
		return maxAuthentications;
	}

	public void setBannerMessage(String bannerMessage) {
		this.bannerMessage = bannerMessage;
	}

	public String getBannerMessage() {
		return bannerMessage;
	}

	public List<String> getRequiredAuthentications() {
		return requiredAuthentications;
	}

	public void setAuthenicationMechanismFactory(DefaultAuthenticationMechanismFactory authenticationMechanismFactory) {
		this.authenticationMechanismFactory = authenticationMechanismFactory;
	}

	public DefaultAuthenticationMechanismFactory getAuthenticationMechanismFactory() {
		return authenticationMechanismFactory;
	}

	public void setIdleConnectionTimeoutSeconds(int idleConnectionTimeoutSeconds) {
		this.idleConnectionTimeoutSeconds = idleConnectionTimeoutSeconds;
	}

	public int getIdleConnectionTimeoutSeconds() {
		return idleConnectionTimeoutSeconds;
	}

	public void setChannelLimit(int channelLimit) {
		this.channelLimit = channelLimit;
	}

	public void setKeepAliveDataMaxLength(int keepAliveDataMaxLength) {
		this.keepAliveDataMaxLength = keepAliveDataMaxLength;
	}

	public void setKeepAliveInterval(int keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	public void setKeyExchangePacketLimit(int keyExchangePacketLimit) {
		this.keyExchangePacketLimit = keyExchangePacketLimit;
	}

	public void setKeyExchangeTransferLimit(int keyExchangeTransferLimit) {
		this.keyExchangeTransferLimit = keyExchangeTransferLimit;
	}

	public void setAllowDeniedKEX(boolean allowDeniedKEX) {
		this.allowDeniedKEX = allowDeniedKEX;
	}

	public void setDefaultTerminal(String defaultTerminal) {
		this.defaultTerminal = defaultTerminal;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * The Kerberos settings are only kept, and no GSSAPI authentication is set up from them in
	 * this stub.
	 */
	public void setKerberosRealm(String kerberosRealm) {
		this.kerberosRealm = kerberosRealm;
	}

	public void setKerberosDC(String kerberosDC) {
		this.kerberosDC = kerberosDC;
	}

	public void setKerberosServicePassword(char[] kerberosServicePassword) {
		this.kerberosServicePassword = kerberosServicePassword;
	}

	public void setKerberosServicePrincipal(String kerberosServicePrincipal) {
		this.kerberosServicePrincipal = kerberosServicePrincipal;
	}

	public void setShellPolicy(ShellPolicyPermissions shellPolicy) {
		this.shellPolicy = shellPolicy;
	}

	public ShellPolicyPermissions getShellPolicy() {
		return shellPolicy;
	}

	public void setLocalForwardingPolicy(LocalForwardingPolicyPermissions localForwardingPolicy) {
		this.localForwardingPolicy = localForwardingPolicy;
	}

	public LocalForwardingPolicyPermissions getLocalForwardingPolicy() {
		return localForwardingPolicy;
	}

	public void setRemoteForwardingPolicy(RemoteForwardingPolicyPermissions remoteForwardingPolicy) {
		this.remoteForwardingPolicy = remoteForwardingPolicy;
	}

	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}

	public void setWelcomeText(String welcomeText) {
		this.welcomeText = welcomeText;
	}

	public String getWelcomeText() {
		return welcomeText;
	}

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
}
