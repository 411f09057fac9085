/*
 * Bridges one MINA in-memory pipe session and one SSH channel in both directions. When MINA hands
 * over the session's streams, a new thread copies session input into the channel, while the
 * channel's dataReceived events write channel data to the session output. Either end closing tears
 * down both, and close releases the session, the channel and the connector.
 */
package com.sshtools.virtualsshd.callback.client;

import com.maverick.ssh.ChannelAdapter;
import com.maverick.ssh.SshChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.stream.StreamIoHandler;
import org.apache.mina.transport.vmpipe.VmPipeConnector;

public class CallbackPipe extends StreamIoHandler {

	private Log log = LogFactory.getLog(CallbackPipe.class);

	public final static String SSH_CONNECTOR = "sshConnector";
	SshChannel channel;
	IoSession session;
	Thread thread;
	private VmPipeConnector connector;

	public CallbackPipe(SshChannel channel, VmPipeConnector connector) {
		this.channel = channel;
		this.connector = connector;
	}

	public IoSession getSession() {
		return session;
	}

	@Override
	protected void processStreamIo(IoSession session, final InputStream in, final OutputStream out) {

		// Stored for getSession, which waitForClose uses to await the session's close.
		this.session = session;

		StreamTransport t = new StreamTransport();
		t.in = in;
		t.out = out;
		t.channel = channel;
		t.session = session;
		// The copy loop blocks on reads, so it runs on its own thread, named after the channel ID.
		thread = new Thread(t, "processStreamIo_" + channel.getChannelId());
		thread.start();
	}

	class StreamTransport extends ChannelAdapter implements Runnable {

		SshChannel channel;
		InputStream in;
		OutputStream out;
		IoSession session;

		public void run() {

			try {

				try {
					// First lets wait until the channel is ready (if its not
					// already)
					channel.addChannelEventListener(this);
					channel.waitForOpen();
					// Copies up to 16384 bytes per read. The loop ends at end of stream or once
					// the channel is closed, and zero-byte reads write nothing.
					byte[] buf = new byte[16384];
					int r;
					while (!channel.isClosed() && (r = in.read(buf)) > -1) {
						if (r > 0) {
							if (log.isDebugEnabled()) {
								log.debug("Sending " + r + " bytes of data to support server");
							}
							channel.getOutputStream().write(buf, 0, r);
							if (log.isDebugEnabled()) {
								log.debug("Sent " + r + " bytes of data to support server");
							}
						}
					}
					if (log.isDebugEnabled()) {
						log.debug("Callback server session ended");
					}
					
				} catch (Throwable e) {
					if (log.isDebugEnabled()) {
						log.debug("Error whilst reading from callback server session", e);
					}
				}
			} finally {
				// Both ends are closed however the loop ended, with close errors ignored, so
				// neither side is left open.
				try {
					channel.close();
				} catch (Exception e) {
				}
				try {
					session.close(true);
				} catch (Exception e) {
				}
			}
			// thread belongs to the enclosing pipe, while channel and session here are this
			// transport's own fields, so the pipe's fields stay set for close.
			thread = null;
			channel = null;
			session = null;
		}

		/**
		 * The channel closed at the other end: closing the session ends the reader loop, which
		 * would otherwise wait for session input that never comes.
		 */
		@Override
		public void channelClosed(SshChannel channel) {
			CallbackPipe.this.session.close(true);
		}

		/**
		 * Synchronized so that concurrent deliveries do not interleave their writes. A failed
		 * write closes the channel, which stops the copy loop at its next isClosed check.
		 */
		public synchronized void dataReceived(SshChannel channel, byte[] buf, int off, int len) {
			if (log.isDebugEnabled()) {
				log.debug("Received " + len + " bytes of data from support server");
			}
			try {
				out.write(buf, off, len);
				out.flush();
			} catch (IOException e) {
				if (log.isDebugEnabled()) {
					log.debug("Error whilst writing to callback server session", e);
				}
				try {
					channel.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Closes the session immediately and then the channel, ignoring channel errors, and finally
	 * disposes the connector built for this pipe.
	 */
	public synchronized void close() {
		if (session != null) {
			session.close(true);
		}
		try {
			if (channel != null)
				channel.close();
		} catch (IOException e) {

		}
		connector.dispose(true);
	}

}
