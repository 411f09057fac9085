/* Stand-in for the SSH library's socket transport: where the client connects (Apache SSHD opens the socket). */
package com.sshtools.net;

public class SocketTransport {

	private final String host;
	private final int port;
	private int soTimeout;

	public SocketTransport(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getSoTimeout() {
		return soTimeout;
	}
}
