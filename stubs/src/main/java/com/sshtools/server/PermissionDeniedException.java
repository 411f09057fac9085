/* Stand-in for the SSH library's permission exception. */
package com.sshtools.server;

public class PermissionDeniedException extends Exception {

	private static final long serialVersionUID = 1L;

	public PermissionDeniedException(String message) {
		super(message);
	}
}
