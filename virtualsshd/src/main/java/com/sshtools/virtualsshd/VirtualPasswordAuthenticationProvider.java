/*
 * A password authentication provider whose verifyPassword and changePassword methods both return
 * false for every connection, user name and password passed to them.
 */
package com.sshtools.virtualsshd;

import com.sshtools.common.Connection;
import com.sshtools.server.PasswordAuthenticationProvider;
import com.sshtools.server.auth.PasswordChangeException;

public class VirtualPasswordAuthenticationProvider extends PasswordAuthenticationProvider {

	@Override
	public boolean verifyPassword(Connection con, String username,
			String password) throws PasswordChangeException {
		return false;
	}

	@Override
	public boolean changePassword(Connection con, String username,
			String oldpassword, String newpassword)
			throws PasswordChangeException {
		return false;
	}

}
