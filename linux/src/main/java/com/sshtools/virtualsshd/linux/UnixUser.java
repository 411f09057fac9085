package com.sshtools.virtualsshd.linux;

import java.io.Serializable;
import java.security.Principal;

public class UnixUser implements Principal, Serializable {

	// Private instance variables

	private String username;
	private int uid;
	private int gid;
	private String fullName;
	private String home;
	private String shell;

	private static final long serialVersionUID = -4043552312090539513L;

	// Public instance methods

	public UnixUser(String line) {
		String[] args = line.split(":");
		username = args[0];
		uid = Integer.parseInt(args[2]);
		gid = Integer.parseInt(args[3]);
		fullName = args[4];
		home = args[5];

		if (args.length > 6) {
			shell = args[6];
		}
	}

	public String getUsername() {
		return username;
	}

	public int getUid() {
		return uid;
	}

	/**
	 * Primary group
	 * 
	 * @return gid
	 */
	public int getGid() {
		return gid;
	}

	/**
	 * Returns the full name.
	 * 
	 * @return String
	 */
	public String getFullName() {
		return fullName;
	}

	public String getHome() {
		return home;
	}

	public String getShell() {
		return shell;
	}

	
	/**
	 * The equals method compares the hash strings of this user and supplied user.
	 * 
	 * @param other
	 *            The user to test
	 * @return boolean
	 */

	public boolean equals(Object other) {
		if (!(other instanceof UnixUser)) {
			return false;
		}

		return (this.getHashKey().equals(
				((UnixUser) other).getHashKey()));
	}

	/**
	 * Returns the hashcode for the user.
	 * 
	 * @return int
	 */

	public int hashCode() {
		return getHashKey().hashCode();
	}

	/**
	 * Returns the user name. Method required by the Principal interface.
	 * 
	 * @return String
	 */
	public String getName() {
		return username;
	}

	public String toString() {
		return "UnixUser [username=" + username + ", uid=" + uid + ", gid=" + gid
				+ ", fullName=" + fullName + ", home=" + home + ", shell="
				+ shell + "]";
	}

	// Protected instance methods

	/**
	 * Generates a string that is used to compare user details. A user is uniquely identified by
	 * the combination of their user name and user id.
	 */

	protected String getHashKey() {
		return getName() + "/" + getUid();
	}
}
