/*
 * Stand-in for the SSH library's forwarding channel: a direct-tcpip channel. When it opens, the
 * local forwarding policy is asked (permission "localForwarding", target host:port), then the
 * context's ForwardingManager opens the target, and the channel relays both ways.
 */
package com.sshtools.server.tunnel;

import com.sshtools.common.Connection;
import com.sshtools.server.ServerChannel;
import com.sshtools.server.SshServerContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.sshd.client.future.DefaultOpenFuture;
import org.apache.sshd.client.future.OpenFuture;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.ChannelOutputStream;
import org.apache.sshd.common.util.buffer.Buffer;

public class ForwardingChannel extends ServerChannel {

	public static final String LOCAL_FORWARDING = "localForwarding";

	private String host, originatingHost;
	private int port, originatingPort;
	private Socket socket;

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getOriginatingHost() {
		return originatingHost;
	}

	public int getOriginatingPort() {
		return originatingPort;
	}

	@Override
	protected OpenFuture doInit(Buffer buffer) {
		OpenFuture f = new DefaultOpenFuture(this, this);
		host = buffer.getString();
		port = buffer.getInt();
		originatingHost = buffer.getString();
		originatingPort = buffer.getInt();
		Connection<SshServerContext> connection = Connection.of(getSession());
		SshServerContext context = connection.getContext();
		if (!context.getLocalForwardingPolicy().checkPermission(connection, LOCAL_FORWARDING, host + ":" + port)) {
			f.setException(new org.apache.sshd.common.channel.exception.SshChannelOpenException(getChannelId(),
					SshConstants.SSH_OPEN_ADMINISTRATIVELY_PROHIBITED, "Forwarding to " + host + ":" + port + " is not permitted"));
			return f;
		}
		try {
			context.getForwardingManager().createLocalForwardingInterface().openLocalForwarding(this);
			signalChannelOpenSuccess();
			f.setOpened();
			pump();
		} catch (RuntimeException | IOException e) {
			f.setException(new org.apache.sshd.common.channel.exception.SshChannelOpenException(getChannelId(),
					SshConstants.SSH_OPEN_CONNECT_FAILED, e.getMessage(), e));
		}
		return f;
	}

	/** Relays this channel to a connected socket until either side closes. */
	public void connect(Socket socket) {
		this.socket = socket;
	}

	private void pump() throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = new ChannelOutputStream(this, getRemoteWindow(), log, SshConstants.SSH_MSG_CHANNEL_DATA, true);
		Thread t = new Thread(() -> {
			byte[] buf = new byte[32768];
			int r;
			try {
				while ((r = in.read(buf)) != -1) {
					out.write(buf, 0, r);
					out.flush();
				}
			} catch (IOException e) {
				log.debug("Forwarding ended", e);
			} finally {
				close(false);
			}
		}, "Forwarding-" + host + ":" + port);
		t.setDaemon(true);
		t.start();
	}

	@Override
	protected void doWriteData(byte[] data, int off, long len) throws IOException {
		socket.getOutputStream().write(data, off, (int) len);
		getLocalWindow().release(len);
	}

	@Override
	protected void doWriteExtendedData(byte[] data, int off, long len) throws IOException {
		throw new IOException("No extended data on a forwarding channel");
	}

	@Override
	public void handleEof() throws IOException {
		super.handleEof();
		socket.shutdownOutput();
	}

	@Override
	protected void preClose() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			log.debug("Close failed", e);
		}
		super.preClose();
	}
}
