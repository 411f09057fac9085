/*
 * Supplies Commons VFS credentials by prompting the connected user on the shell console. Fstab and
 * the mount command pass it into VFS file system options so that a remote file system needing a
 * login can ask for one.
 */
package com.sshtools.virtualsshd.vfs;

import com.maverick.sshd.shell.terminal.Console;

import java.io.IOException;

import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.UserAuthenticator;

public class ConsoleAuthenticator implements UserAuthenticator {

	private final Console term;

	public ConsoleAuthenticator(Console term) {
		this.term = term;
	}

	@Override
	public UserAuthenticationData requestAuthentication(UserAuthenticationData.Type[] types) {
		UserAuthenticationData data = new UserAuthenticationData();
		try {
			// Only the username and password types are answered, and any other requested type is
			// left unset in the returned data.
			for (UserAuthenticationData.Type type : types) {
				if (type.equals(UserAuthenticationData.USERNAME)) {
					data.setData(UserAuthenticationData.USERNAME,
							term.readLine("Username:").toCharArray());
				} else if (type.equals(UserAuthenticationData.PASSWORD)) {
					data.setData(UserAuthenticationData.PASSWORD,
							term.readLine("Password:", Character.valueOf('*'))
									.toCharArray());
				}
			}
			return data;
		} catch (IOException ioe) {
			throw new IllegalStateException(
					"Failed to get username / password for VFS");
		}
	}
}
