/* Stand-in for the SSH library's exception for a command used the wrong way. */
package com.sshtools.server.vshell;

public class UsageException extends Exception {

	private static final long serialVersionUID = 1L;

	public UsageException(String message) {
		super(message);
	}
}
