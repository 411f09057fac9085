/* Stand-in for the SSH library's authentication provider: configured from "Class|arg|arg" entries. */
package com.sshtools.server;

public interface AuthenticationProvider {

	void init(String[] args) throws Exception;
}
