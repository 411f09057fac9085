/* Stand-in for the SSH library's forwarding manager: gives the local forwarding interface. */
package com.sshtools.server.tunnel;

public interface ForwardingManager {

	LocalForwardingInterface createLocalForwardingInterface();
}
