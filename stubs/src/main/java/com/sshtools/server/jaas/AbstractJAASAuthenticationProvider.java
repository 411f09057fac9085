/*
 * Stand-in for the SSH library's JAAS provider: a password login runs a JAAS LoginContext over
 * getJAASConfiguration() with name and password callbacks.
 */
package com.sshtools.server.jaas;

import com.sshtools.common.Connection;
import com.sshtools.server.PasswordAuthenticationProvider;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractJAASAuthenticationProvider extends PasswordAuthenticationProvider {

	private static final Log LOG = LogFactory.getLog(AbstractJAASAuthenticationProvider.class);

	public abstract Configuration getJAASConfiguration();

	@Override
	public boolean verifyPassword(Connection con, final String username, final String password) {
		try {
			LoginContext lc = new LoginContext("virtualsshd", new Subject(), callbacks -> {
				for (Callback c : callbacks) {
					if (c instanceof NameCallback) {
						((NameCallback) c).setName(username);
					} else if (c instanceof PasswordCallback) {
						((PasswordCallback) c).setPassword(password.toCharArray());
					} else {
						throw new UnsupportedCallbackException(c);
					}
				}
			}, getJAASConfiguration());
			lc.login();
			return true;
		} catch (LoginException e) {
			LOG.info("JAAS login of " + username + " failed: " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean changePassword(Connection con, String username, String oldpassword, String newpassword) {
		return false;
	}
}
