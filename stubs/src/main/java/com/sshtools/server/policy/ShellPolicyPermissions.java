/* Stand-in for the SSH library's ShellPolicyPermissions. */
package com.sshtools.server.policy;

public class ShellPolicyPermissions extends PolicyPermissions {

	public ShellPolicyPermissions(SecurityManager securityManager) {
		super(securityManager);
	}
}
