/* Stand-in for the SSH library's authentication policy: names of authentication methods. */
package com.sshtools.server;

public class AuthenticationPolicy {

	public static String getAuthenticationPermission(String method) {
		return method.trim();
	}
}
