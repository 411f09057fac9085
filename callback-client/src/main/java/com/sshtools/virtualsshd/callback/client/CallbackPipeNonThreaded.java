/*
 * Bridges an SSH channel and a MINA in-memory pipe session using MINA's event callbacks rather
 * than a copy thread. Session messages are written to the channel's output stream, and channel
 * data is written back to the session. Closing the session closes the channel and disposes the
 * connector.
 */
package com.sshtools.virtualsshd.callback.client;

import com.maverick.ssh.ChannelAdapter;
import com.maverick.ssh.SshChannel;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.buffer.IoBufferWrapper;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.vmpipe.VmPipeConnector;

public class CallbackPipeNonThreaded extends ChannelAdapter implements IoHandler {

	private Log log = LogFactory.getLog(CallbackPipe.class);

	public final static String SSH_CONNECTOR = "sshConnector";
	SshChannel channel;
	IoSession session;
	Thread thread;
	private VmPipeConnector connector;

	public CallbackPipeNonThreaded(SshChannel channel, VmPipeConnector connector) {
		this.channel = channel;
		this.connector = connector;
	}

	public IoSession getSession() {
		return session;
	}

	@Override
	public void dataReceived(SshChannel channel, byte[] buf, int off, int len) {

		if (log.isDebugEnabled()) {
			log.debug("Received " + len + " bytes of data from support server");
		}
		// MINA's session write is asynchronous, so this does not wait for delivery; sessionCreated
		// must already have set the session.
		session.write(IoBufferWrapper.wrap(buf, off, len));
	}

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

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		this.session = session;
		// Registered once there is a session for dataReceived to write to.
		channel.addChannelEventListener(this);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		session = null;
		// Any session close releases the channel and connector through close.
		close();
	}

	@Override
	public void inputClosed(IoSession session) throws Exception {
		// When the peer's input ends, the session is closed at once, which leads to sessionClosed.
		session.close(true);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		IoBuffer buf = ((IoBuffer) message);
		// Writes only the unread part of the heap buffer: with arrayOffset 0, position 4 and 10
		// remaining, bytes 4 to 13 of the backing array go to the channel.
		channel.getOutputStream().write(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
	}
}
