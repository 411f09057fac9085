/* Stand-in for the SSH library's local forwarding interface: opens the target of a forwarding channel. */
package com.sshtools.server.tunnel;

public interface LocalForwardingInterface {

	void openLocalForwarding(ForwardingChannel channel);
}
