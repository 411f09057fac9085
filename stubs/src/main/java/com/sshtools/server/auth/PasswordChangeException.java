/* Stand-in for the SSH library's exception asking the user for a new password. */
package com.sshtools.server.auth;

public class PasswordChangeException extends Exception {

	private static final long serialVersionUID = 1L;
}
