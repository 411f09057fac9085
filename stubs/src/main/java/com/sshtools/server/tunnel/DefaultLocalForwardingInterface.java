/* Stand-in for the SSH library's default local forwarding: connects a socket to the target. */
package com.sshtools.server.tunnel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

public class DefaultLocalForwardingInterface implements LocalForwardingInterface {

	public void openLocalForwarding(ForwardingChannel channel) {
		try {
			channel.connect(new Socket(channel.getHost(), channel.getPort()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
