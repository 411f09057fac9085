/* Stand-in for the SSH library's server channel: an Apache SSHD server channel. */
package com.sshtools.server;

import org.apache.sshd.server.channel.AbstractServerChannel;

public abstract class ServerChannel extends AbstractServerChannel {

	protected ServerChannel() {
		super("", java.util.Collections.emptyList(), null);
	}
}
