/* Stand-in for the SSH library's client password authentication. */
package com.maverick.ssh;

public class PasswordAuthentication implements SshAuthentication {

	private String password;

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
