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

/**
 * Used to setup an in-VM pipe between the main session channel and internal
 * {@link IoSession}.
 *
 */
public class CallbackPipe extends StreamIoHandler {
	/**
	 * Logger is per instance but shares the CallbackPipe category.
	 */
	private Log log = LogFactory.getLog(CallbackPipe.class);

	public final static String SSH_CONNECTOR = "sshConnector";

	SshChannel channel;
	IoSession session;
	Thread thread;

	public CallbackPipe(SshChannel channel) {
		super();
		this.channel = channel;
	}

	public IoSession getSession() {
		return session;
	}

	/**
	 * MINA calls this once the internal session opens. The copy loop blocks on reads, so it runs
	 * on its own thread and this method returns at once.
	 */
	@Override
	protected void processStreamIo(IoSession session, InputStream in, OutputStream out) {
		this.session = session;
		StreamTransport t = new StreamTransport();
		t.in = in;
		t.out = out;
		t.channel = channel;
		t.session = session;
		thread = new Thread(t, "processStreamIo_" + channel.getChannelId());
		thread.start();
	}

	class StreamTransport extends ChannelAdapter implements Runnable {
		SshChannel channel;
		InputStream in;
		OutputStream out;
		IoSession session;

		@Override
		public void run() {

			try {
				// The listener is registered before waiting for open, so data arriving from the
				// channel goes to the session through dataReceived.
				channel.addChannelEventListener(this);
				channel.waitForOpen();
				byte[] buf = new byte[16384];
				int r;
				// Ends when the channel closes or the session stream reaches end of stream.
				// Zero-length reads are skipped.
				while (!channel.isClosed() && (r = in.read(buf)) > -1) {
					if (r > 0) {
						if (log.isDebugEnabled())
							log.debug("Sending " + r + " bytes of data to support server");

						channel.getOutputStream().write(buf, 0, r);
						if (log.isDebugEnabled())
							log.debug("Sent " + r + " bytes of data to support server");
					}
				}
				if (log.isDebugEnabled())
					log.debug("Callback server session ended");
			} catch (Throwable e) {
				if (log.isDebugEnabled())
					log.debug("Error whilst reading from callback server session", e);
			} finally {
				// Whichever side ends first, both the channel and the session are closed here.
				try {
					channel.close();
				} catch (IOException e) {
				}
				session.close(true);
			}
			// Clears the outer pipe's thread field. The inner class declares no field with that
			// name.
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

		@Override
		public void dataReceived(SshChannel channel, byte[] buf, int off, int len) {
			if (log.isDebugEnabled())
				log.debug("Received " + len + " bytes of data from support server");

			try {
				out.write(buf, off, len);
				// Flushed on every packet so channel data reaches the session without waiting on
				// buffering.
				out.flush();
			} catch (IOException e) {
				if (log.isDebugEnabled())
					log.debug("Error whilst writing to callback server session", e);
				// On a write failure the channel is closed. The copy loop then exits at its next
				// isClosed check and closes the session in its finally block.
				try {
					channel.close();
				} catch (IOException e1) {
				}
			}
		}

	}

	/**
	 * Both fields may still be null if no session has opened yet.
	 */
	public synchronized void close() {
		if (session != null) {
			session.close(true);
		}
		try {
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
		}
	}
}
