/* Stand-in for the SSH library's listening interface: an address the daemon binds. */
package com.sshtools.common;

import java.net.SocketAddress;

public class ListeningInterface {

	private final SocketAddress addressToBind;

	public ListeningInterface(SocketAddress addressToBind) {
		this.addressToBind = addressToBind;
	}

	public SocketAddress getAddressToBind() {
		return addressToBind;
	}
}
