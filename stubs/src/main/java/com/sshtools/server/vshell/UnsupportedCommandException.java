/* Stand-in for the SSH library's exception for an unknown command. */
package com.sshtools.server.vshell;

public class UnsupportedCommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedCommandException(String message) {
		super(message);
	}
}
