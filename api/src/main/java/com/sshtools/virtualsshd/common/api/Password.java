/*
 * Holds a password as a mutable char array shared by reference; neither the constructor, the
 * getter nor the setter copies it.
 */
package com.sshtools.virtualsshd.common.api;

public class Password {
	private char[] password;

	public Password(char[] password) {
		super();
		this.password = password;
	}

	public char[] getValue() {
		return password;
	}

	public void setValue(char[] password) {
		this.password = password;
	}

}
