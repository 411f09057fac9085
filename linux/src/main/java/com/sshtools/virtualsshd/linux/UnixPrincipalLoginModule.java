/*
 * A JAAS login module that authenticates a name only by finding it in /etc/passwd, then attaches
 * the Unix user and its groups to the Subject as principals. initialize loads both files into
 * maps, and login fetches the name through the callback handler and builds a JAASUser that adds
 * the principals. commit, abort and logout then add or remove principals using the list that
 * JAASUser records.
 */
package com.sshtools.virtualsshd.linux;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnixPrincipalLoginModule implements LoginModule {

	final static Log log = LogFactory.getLog(UnixPrincipalLoginModule.class);

	public static String KEY_USER_FILE = "com.sshtools.virtualsshd.fileloginmodule.userFile";

	private CallbackHandler callbackHandler;
	private Subject subject;

	/**
	 * authenticated is set by login and commited by commit; abort returns true only when both
	 * hold.
	 */
	private boolean authenticated = false;
	private boolean commited = false;
	private JAASUser user;
	/**
	 * Users are kept by name and groups by name and by gid; for a duplicate name or gid, the later
	 * file line wins.
	 */
	private Map<String, UnixUser> fileUsers = new HashMap<String, UnixUser>();
	private Map<String, UnixGroup> fileGroups = new HashMap<String, UnixGroup>();
	private Map<Integer, UnixGroup> fileGroupsByGid = new HashMap<Integer, UnixGroup>();

	public UnixPrincipalLoginModule() {
	}

	public boolean abort() throws LoginException {
		if (user != null) {
			user.uninit(subject);
		}
		user = null;
		return authenticated && commited;
	}

	public boolean commit() throws LoginException {
		if (!authenticated) {
			user = null;
			commited = false;
			return false;
		}

		commited = true;
		user.init(subject);
		return true;
	}

	/**
	 * Reads /etc/passwd and /etc/group on every initialization. Lines that fail to parse are
	 * logged with their zero-based index and skipped, and failing to open or read either file
	 * throws an Error rather than a LoginException.
	 */
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
			Map<String, ?> options) {
		this.callbackHandler = callbackHandler;
		this.subject = subject;

		File userFile = new File("/etc/passwd");

		try {
			BufferedReader reader = new BufferedReader(new FileReader(userFile));
			try {
				String line = null;
				int l = 0;
				while ((line = reader.readLine()) != null) {
					try {
						UnixUser user = new UnixUser(line);
						fileUsers.put(user.getName(), user);
					} catch (Exception e) {
						log.warn("Invalid user in " + userFile + " at line " + l + ".");
					}
					l++;
				}
			} finally {
				reader.close();
			}
		} catch (IOException ioe) {
			throw new Error("Failed to read user file " + userFile + ".", ioe);
		}
		
		if (fileUsers.size() == 0)
			log.warn("No users configured in " + userFile + ".");

		File groupFile = new File("/etc/group");

		try {
			BufferedReader reader = new BufferedReader(new FileReader(groupFile));
			try {
				String line = null;
				int l = 0;
				while ((line = reader.readLine()) != null) {
					try {
						UnixGroup group = new UnixGroup(line);
						fileGroups.put(group.getName(), group);
						fileGroupsByGid.put(group.getGid(), group);
					} catch (Exception e) {
						log.warn("Invalid group in " + groupFile + " at line " + l + ".", e);
					}
					l++;
				}
			} finally {
				reader.close();
			}
		} catch (IOException ioe) {
			throw new Error("Failed to read group file " + groupFile + ".", ioe);
		}
	}

	public boolean login() throws LoginException {
		try {
			if (callbackHandler == null) {
				throw new LoginException("No callback handler");
			}

			// After handle, only the name is read; the password callback is passed to the handler,
			// but its value is not examined in this module.
			Callback[] callbacks = configureCallbacks();

			callbackHandler.handle(callbacks);
			String userName = ((NameCallback) callbacks[0]).getName();

			// A null name, or one absent from /etc/passwd, makes login return false rather than
			// throw.
			if (userName == null) {
				authenticated = false;
				return authenticated;
			}

			UnixUser userInfo = getUnixUser(userName);

			if (userInfo == null) {
				authenticated = false;
				return false;
			}

			// Principals are already added to the subject here in login, before commit is called.
			user = new JAASUser(userInfo);
			user.init(subject);
			authenticated = true;
			return true;
		} catch (IOException e) {
			// Any failure, including a handler that cannot process the callbacks, surfaces as a
			// LoginException carrying the cause's text.
			throw new LoginException(e.toString());
		} catch (UnsupportedCallbackException e) {
			throw new LoginException(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new LoginException(e.toString());
		}
	}

	public boolean logout() throws LoginException {
		if (user == null) {
			log.warn("User is NULL for some reason???");
		} else {
			user.uninit(subject);
		}

		return true;
	}

	/**
	 * Index 0 must stay the NameCallback, because login reads the user name from callbacks[0].
	 */
	public Callback[] configureCallbacks() {
		Callback[] callbacks = new Callback[2];
		callbacks[0] = new NameCallback("Enter user name");
		callbacks[1] = new PasswordCallback("Enter password", false);

		return callbacks;
	}

	/**
	 * Looks up a user read from the passwd file.
	 * 
	 * @param name
	 *            The user name.
	 * @return UnixUser, or null if there is no such user
	 */
	private UnixUser getUnixUser(String name) {
		return fileUsers.get(name);
	}

	class JAASUser {
		UnixUser user;
		List<Principal> added = new ArrayList<Principal>();

		public JAASUser(UnixUser user) {
			this.user = user;
		}

		/**
		 * Adds the user, the group whose gid matches the user's primary gid, and every group that
		 * lists the user by name as a member. Each one is recorded in added, so uninit removes
		 * exactly these.
		 */
		public void init(Subject subject) {

			subject.getPrincipals().add(user);
			added.add(user);
			
			UnixGroup g = fileGroupsByGid.get(user.getGid());
			if (g != null) {
				subject.getPrincipals().add(g);
				added.add(g);
			}
			
			for(UnixGroup gr : fileGroups.values()) {
				if(gr.containsMember(user.getName())) {
					subject.getPrincipals().add(gr);
					added.add(gr);
				}
			}
		}

		public void uninit(Subject subject) {
			for (Principal p : added) {
				subject.getPrincipals().remove(p);
			}
		}
	}

	/**
	 * Splits text on the delimiter, with a backslash escaping the next character. For ':' the text
	 * "a\:b:c" gives "a:b" and "c"; unlike String.split, trailing empty fields are kept, so "a:"
	 * gives "a" and "".
	 */
	static String[] splitDelimited(char delimiter, String text) {
		List<String> args = new ArrayList<String>();
		StringBuilder bui = new StringBuilder();
		boolean escaped = false;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\\' && !escaped)
				escaped = true;
			else if (ch == delimiter && !escaped) {
				args.add(bui.toString());
				bui.setLength(0);
			} else {
				bui.append(ch);
				escaped = false;
			}
		}
		args.add(bui.toString());
		return args.toArray(new String[0]);
	}
}
