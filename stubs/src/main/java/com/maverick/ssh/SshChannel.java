/*
 * Stand-in for the SSH library's client channel: an Apache SSHD client channel of any type, whose
 * data and close go to its listeners and whose output stream sends each write at once.
 */
package com.maverick.ssh;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.client.channel.AbstractClientChannel;
import org.apache.sshd.client.future.OpenFuture;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.ChannelOutputStream;

public class SshChannel {

	private final List<ChannelAdapter> listeners = new CopyOnWriteArrayList<ChannelAdapter>();
	private final Duration timeout;
	final AbstractClientChannel channel;
	OpenFuture opened;

	SshChannel(String type, Duration timeout) {
		this.timeout = timeout;
		channel = new AbstractClientChannel(type) {
			@Override
			protected void doOpen() {
				// Each write goes out at once.
				invertedIn = new ChannelOutputStream(this, getRemoteWindow(), log, SshConstants.SSH_MSG_CHANNEL_DATA, true) {
					@Override
					public synchronized void write(byte[] buf, int off, int len) throws IOException {
						super.write(buf, off, len);
						flush();
					}
				};
			}

			@Override
			protected void doWriteData(byte[] data, int off, long len) throws IOException {
				for (ChannelAdapter listener : listeners) {
					listener.dataReceived(SshChannel.this, data, off, (int) len);
				}
				getLocalWindow().release(len);
			}
		};
		channel.addCloseFutureListener(f -> {
			for (ChannelAdapter listener : listeners) {
				listener.channelClosed(this);
			}
		});
	}

	public int getChannelId() {
		return (int) channel.getChannelId();
	}

	public void addChannelEventListener(ChannelAdapter listener) {
		listeners.add(listener);
	}

	public void waitForOpen() throws IOException {
		opened.verify(timeout);
	}

	/**
	 * True as soon as the channel starts closing, unlike the library's isClosed, which reports a
	 * closed channel.
	 */
	public boolean isClosed() {
		return channel.isClosing();
	}

	public OutputStream getOutputStream() {
		return channel.getInvertedIn();
	}

	public void close() throws IOException {
		channel.close(false);
	}
}
