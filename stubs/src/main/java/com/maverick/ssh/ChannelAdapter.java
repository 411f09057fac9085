/* Stand-in for the SSH library's channel event adapter: told of each block of data a channel receives. */
package com.maverick.ssh;

public class ChannelAdapter {

	public void dataReceived(SshChannel channel, byte[] buf, int off, int len) {
	}
}
