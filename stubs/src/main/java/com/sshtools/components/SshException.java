/* Stand-in for the SSH library's checked exception. */
package com.sshtools.components;

public class SshException extends Exception {

	private static final long serialVersionUID = 1L;

	public SshException(String message) {
		super(message);
	}

	public SshException(Throwable cause) {
		super(cause);
	}
}
