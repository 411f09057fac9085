/*
 * Holds a password as the given char array, not a copy, and masks it when printed.
 */
package com.sshtools.virtualsshd;

public class Password {
	
	private char[] password;
	
	public Password(char[] password) {
		this.password = password;
	}
	
	public char[] getValue() {
		return password;
	}
	
	public void setValue(char[] password) {
		this.password = password;
	}
	
	@Override
	public String toString() {
		// The mask has a fixed length, whatever the password's length.
		return password == null || password.length == 0 ? "" : "************";
	}

}
