/*
 * Stand-in for the SSH library's file authentication provider: checks a plain users file of
 * name=password lines. The file is the provider's first argument, users.properties in the working
 * directory when none is given.
 */
package com.sshtools.server.jaas;

import com.sshtools.common.Connection;
import com.sshtools.server.PasswordAuthenticationProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileAuthenticationProvider extends PasswordAuthenticationProvider {

	private String file = "users.properties";

	@Override
	public void init(String[] args) {
		if (args.length > 0) {
			file = args[0];
		}
	}

	@Override
	public boolean verifyPassword(Connection con, String username, String password) {
		Properties users = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			users.load(in);
		} catch (IOException e) {
			return false;
		}
		return password.equals(users.getProperty(username));
	}

	@Override
	public boolean changePassword(Connection con, String username, String oldpassword, String newpassword) {
		return false;
	}
}
