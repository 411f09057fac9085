package com.sshtools.virtualsshd.callback.client;

import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshChannel;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.sshtools.net.SocketTransport;
import com.sshtools.server.jaas.DynamicLoginModule;
import com.sshtools.virtualsshd.VirtualConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A callback from this client to a support server, and the registry of all callbacks. It logs in
 * to the support server, opens a callback channel there and bridges it into the client daemon,
 * again after each session ends, until it is stopped or its time to live runs out. The channel's
 * first line gives the server the callback ID, the one-time password of the user of that name in
 * the client daemon, and the client identifier.
 */
public class Callback implements Runnable {

	public static final String CHANNEL_TYPE = "callback@virtualsshd";

	static final Log LOG = LogFactory.getLog(Callback.class);

	private static final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
	private static final SecureRandom random = new SecureRandom();

	private final CallbackClientSSHD sshd;
	private final String hostname, username, password, clientIdentifier, memo;
	private final int port;
	private final InetAddress host;
	private final String callbackId = String.format("%08x", random.nextInt());
	private final String oneTimePassword = new BigInteger(128, random).toString(36);
	private final DynamicLoginModule.DynamicPrincipal user = new DynamicLoginModule.DynamicPrincipal(callbackId, oneTimePassword);
	private final long startedTime = System.currentTimeMillis();
	private final Timer timer = new Timer("Callback-" + callbackId, true);
	private volatile long timeToLive;
	private volatile boolean connecting, connected, stopped;
	private volatile CallbackPipe pipe;
	private volatile SshClient ssh;

	/**
	 * CallbackServer is HOST[:PORT] of the support server (port 22 when not given), where
	 * CallbackUsername logs in with CallbackPassword. CallbackTimeToLive is in seconds.
	 */
	public Callback(CallbackClientSSHD sshd, VirtualConfiguration config) throws IOException {
		this.sshd = sshd;
		String server = config.getString("CallbackServer", "");
		int idx = server.lastIndexOf(':');
		hostname = idx == -1 ? server : server.substring(0, idx);
		port = idx == -1 ? 22 : Integer.parseInt(server.substring(idx + 1));
		host = InetAddress.getByName(hostname);
		username = config.getString("CallbackUsername", System.getProperty("user.name"));
		password = config.getString("CallbackPassword", "");
		clientIdentifier = config.getString("ClientIdentifier", InetAddress.getLocalHost().getHostName());
		memo = config.getString("CallbackMemo", "");
		timeToLive = Long.parseLong(config.getString("CallbackTimeToLive", "3600")) * 1000;
		callbacks.add(this);
	}

	public static List<Callback> getCallbacks() {
		return callbacks;
	}

	/** The callback with this ID or memo, or null. */
	public static Callback getCallback(String id) {
		for (Callback callback : callbacks) {
			if (callback.callbackId.equals(id) || callback.memo.equals(id)) {
				return callback;
			}
		}
		return null;
	}

	public void start() {
		timer.schedule(new TimerTask() {
			public void run() {
				if (getRemainingTime() == 0) {
					LOG.info("Callback " + callbackId + " has reached its time to live");
					stopCallback();
				}
			}
		}, 1000, 1000);
		new Thread(this, "Callback-" + hostname).start();
	}

	public void run() {
		try {
			connecting = true;
			LOG.info("Callback " + callbackId + " connecting to " + hostname + ":" + port);
			ssh = SshConnector.getInstance().connect(new SocketTransport(hostname, port), username);
			PasswordAuthentication pwd = new PasswordAuthentication();
			pwd.setPassword(password);
			if (ssh.authenticate(pwd) != SshAuthentication.COMPLETE) {
				throw new FatalCallbackException("The support server " + hostname + " refused " + username + ".");
			}
			DynamicLoginModule.getGroups().addPrincipal(user);
			while (!stopped) {
				connected = true;
				connecting = false;
				SshChannel channel = ssh.openChannel(CHANNEL_TYPE);
				OutputStream out = channel.getOutputStream();
				out.write((callbackId + " " + oneTimePassword + " " + clientIdentifier + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				pipe = sshd.connect(channel);
				connected = false;
				sshd.waitForClose(pipe);
				pipe = null;
			}
		} catch (Exception e) {
			if (!stopped) {
				LOG.error("Callback " + callbackId + " to " + hostname + ":" + port + " failed.", e);
			}
		} finally {
			stopCallback();
		}
	}

	/** Ends the callback and any session over it; it leaves the registry. */
	public void stopCallback() {
		stopped = true;
		connecting = connected = false;
		callbacks.remove(this);
		timer.cancel();
		DynamicLoginModule.getGroups().removePrincipal(user);
		CallbackPipe p = pipe;
		if (p != null) {
			p.close();
		}
		if (ssh != null) {
			ssh.disconnect();
		}
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	public InetAddress getHost() {
		return host;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public String getClientIdentifier() {
		return clientIdentifier;
	}

	public String getMemo() {
		return memo;
	}

	public long getStartedTime() {
		return startedTime;
	}

	public long getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	/** Milliseconds until the time to live runs out, counted from the start; never below 0. */
	public long getRemainingTime() {
		return Math.max(0, startedTime + timeToLive - System.currentTimeMillis());
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** Logged in to the support server, the callback channel not yet bridged. */
	public boolean isConnected() {
		return connected;
	}

	/** The callback channel is bridged into the client daemon, waiting for or serving a session. */
	public boolean isCallbackActive() {
		return pipe != null;
	}
}
