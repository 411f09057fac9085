/* Stand-in for the SSH library's authentication mechanism factory: a password login asks each provider in turn. */
package com.sshtools.server.auth;

import com.sshtools.common.Connection;
import com.sshtools.server.AuthenticationProvider;
import com.sshtools.server.PasswordAuthenticationProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultAuthenticationMechanismFactory {

	private static final Log LOG = LogFactory.getLog(DefaultAuthenticationMechanismFactory.class);
	private final List<AuthenticationProvider> providers = new ArrayList<AuthenticationProvider>();

	public void addProvider(AuthenticationProvider provider) {
		providers.add(provider);
	}

	public boolean verifyPassword(Connection<?> con, String username, String password) {
		for (AuthenticationProvider p : providers) {
			try {
				if (p instanceof PasswordAuthenticationProvider
						&& ((PasswordAuthenticationProvider) p).verifyPassword(con, username, password)) {
					return true;
				}
			} catch (PasswordChangeException e) {
				LOG.info("Password change asked for " + username + " by " + p + "; not supported");
			}
		}
		return false;
	}
}
