/* Stand-in for the SSH library's session channel: an Apache SSHD shell channel. */
package com.maverick.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.apache.sshd.client.channel.ChannelShell;

public class SshSession {

	private final ChannelShell channel;
	private final Duration timeout;

	SshSession(ChannelShell channel, Duration timeout) {
		this.channel = channel;
		this.timeout = timeout;
	}

	/**
	 * Returns true without asking the server, unlike the library, which sends the request and
	 * returns whether it was granted.
	 */
	public boolean requestPseudoTerminal(String term, int cols, int rows, int width, int height) {
		channel.setPtyType(term);
		channel.setPtyColumns(cols);
		channel.setPtyLines(rows);
		return true;
	}

	public void startShell() throws IOException {
		channel.open().verify(timeout);
	}

	public InputStream getInputStream() {
		return channel.getInvertedOut();
	}

	public OutputStream getOutputStream() {
		return channel.getInvertedIn();
	}

	public void changeTerminalDimensions(int cols, int rows, int width, int height) throws SshException {
		try {
			channel.sendWindowChange(cols, rows);
		} catch (IOException e) {
			throw new SshException(e.getMessage(), e);
		}
	}
}
