package com.sshtools.virtualsshd.callback.server;

import com.sshtools.server.ServerChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.sshd.client.future.DefaultOpenFuture;
import org.apache.sshd.client.future.OpenFuture;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.ChannelOutputStream;
import org.apache.sshd.common.channel.ChannelPipedInputStream;
import org.apache.sshd.common.channel.ChannelPipedOutputStream;
import org.apache.sshd.common.util.buffer.Buffer;

/**
 * The channel a callback client opens on this server. Its first line gives the callback ID, the
 * one-time password for the client daemon and the client identifier; the rest is the client
 * daemon's SSH stream. The callback session is registered until it is attached or the channel
 * closes.
 */
public class CallbackChannel extends ServerChannel {

	static final Log LOG = LogFactory.getLog(CallbackChannel.class);

	private ChannelPipedOutputStream received;
	private volatile CallbackSession session;

	@Override
	protected OpenFuture doInit(Buffer buffer) {
		ChannelPipedInputStream in = new ChannelPipedInputStream(this, getLocalWindow());
		received = new ChannelPipedOutputStream(in);
		signalChannelOpenSuccess();
		OpenFuture f = new DefaultOpenFuture(this, this);
		f.setOpened();
		new Thread(() -> {
			try {
				String[] hello = readLine(in).split(" ", 3);
				session = new CallbackSession(hello[0], hello[1], hello[2], in,
						new ChannelOutputStream(this, getRemoteWindow(), log, SshConstants.SSH_MSG_CHANNEL_DATA, true), this);
				CallbackSessionManager.getInstance().addSession(session);
				LOG.info("Incoming callback " + hello[0] + " from " + hello[2]);
			} catch (IOException | RuntimeException e) {
				LOG.error("Not a callback", e);
				close(false);
			}
		}, "Callback-" + getChannelId()).start();
		return f;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				throw new IOException("The channel closed");
			}
			line.write(b);
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	protected void doWriteData(byte[] data, int off, long len) throws IOException {
		received.write(data, off, (int) len);
	}

	@Override
	protected void doWriteExtendedData(byte[] data, int off, long len) throws IOException {
		throw new IOException("No extended data on a callback channel");
	}

	@Override
	protected void preClose() {
		if (session != null) {
			CallbackSessionManager.getInstance().removeSession(session);
		}
		try {
			received.close();
		} catch (IOException e) {
			LOG.debug("Close failed", e);
		}
		super.preClose();
	}
}
