/* Stand-in for the SSH library's client exception. */
package com.maverick.ssh;

public class SshException extends Exception {

	private static final long serialVersionUID = 1L;

	public SshException(String message, Throwable cause) {
		super(message, cause);
	}
}
