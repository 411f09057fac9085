/* Stand-in for the SSH library's password authentication provider. */
package com.sshtools.server;

import com.sshtools.common.Connection;
import com.sshtools.server.auth.PasswordChangeException;

public abstract class PasswordAuthenticationProvider implements AuthenticationProvider {

	public void init(String[] args) throws Exception {
	}

	public abstract boolean verifyPassword(Connection con, String username, String password) throws PasswordChangeException;

	public abstract boolean changePassword(Connection con, String username, String oldpassword, String newpassword)
			throws PasswordChangeException;
}
