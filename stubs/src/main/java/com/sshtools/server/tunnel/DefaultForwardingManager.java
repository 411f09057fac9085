/* Stand-in for the SSH library's default forwarding manager. */
package com.sshtools.server.tunnel;

public class DefaultForwardingManager implements ForwardingManager {

	public LocalForwardingInterface createLocalForwardingInterface() {
		return new DefaultLocalForwardingInterface();
	}
}
