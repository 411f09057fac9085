/* Stand-in for the SSH library's channel event adapter: told of each block of data a channel receives, and of its close. */
package com.maverick.ssh;

public class ChannelAdapter {

	public void dataReceived(SshChannel channel, byte[] buf, int off, int len) {
	}

	public void channelClosed(SshChannel channel) {
	}
}
