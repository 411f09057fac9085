/*
 * Stand-in for the SSH library's dynamic login module: authenticates users registered at run time
 * and keeps the dynamic groups. A user it does not know is left to the other modules.
 */
package com.sshtools.server.jaas;

import java.security.Principal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class DynamicLoginModule implements LoginModule {

	private static final DynamicGroup groups = new DynamicGroup();

	private Subject subject;
	private CallbackHandler handler;
	private DynamicPrincipal user;

	public static DynamicGroup getGroups() {
		return groups;
	}

	public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.handler = handler;
	}

	public boolean login() throws LoginException {
		NameCallback name = new NameCallback("Username: ");
		PasswordCallback password = new PasswordCallback("Password: ", false);
		try {
			handler.handle(new Callback[] { name, password });
		} catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
		DynamicPrincipal known = groups.members.get(name.getName());
		if (known == null || known.password == null) {
			return false;
		}
		if (!known.password.equals(new String(password.getPassword()))) {
			throw new FailedLoginException("Wrong password for " + name.getName());
		}
		user = known;
		return true;
	}

	public boolean commit() {
		if (user != null) {
			subject.getPrincipals().add(user);
		}
		return user != null;
	}

	public boolean abort() {
		user = null;
		return true;
	}

	public boolean logout() {
		subject.getPrincipals().remove(user);
		return true;
	}

	public static class DynamicPrincipal implements Principal {

		private final String name;
		private final String password;

		public DynamicPrincipal(String name) {
			this(name, null);
		}

		public DynamicPrincipal(String name, String password) {
			this.name = name;
			this.password = password;
		}

		public String getName() {
			return name;
		}
	}

	/** The principals registered at run time: groups, and users with a password. */
	public static class DynamicGroup {

		private final Map<String, DynamicPrincipal> members = new ConcurrentHashMap<String, DynamicPrincipal>();

		public void addPrincipal(DynamicPrincipal principal) {
			members.put(principal.getName(), principal);
		}

		public void removePrincipal(DynamicPrincipal principal) {
			members.remove(principal.getName(), principal);
		}
	}
}
