/* Stand-in for the SSH library's daemon context: the listening interfaces and socket options. */
package com.sshtools.server.engine;

import com.sshtools.common.ListeningInterface;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class DaemonContext {

	private final List<ListeningInterface> interfaces = new ArrayList<ListeningInterface>();
	/**
	 * The socket options are only stored, and ServerBridge never applies them to Apache SSHD's
	 * sockets in this stub.
	 */
	private boolean keepAlive;
	private boolean tcpNoDelay;
	private boolean reuseAddress;
	private int linger;

	public void addListeningInterface(String address, int port) {
		addListeningInterface(new ListeningInterface(new InetSocketAddress(address, port)));
	}

	public void addListeningInterface(ListeningInterface listeningInterface) {
		interfaces.add(listeningInterface);
	}

	public ListeningInterface[] getListeningInterfaces() {
		return interfaces.toArray(new ListeningInterface[0]);
	}

	public void setSocketOptionKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public void setSocketOptionTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public void setSocketOptionReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	public void setSocketOptionLinger(int linger) {
		this.linger = linger;
	}
}
