/* Stand-in for the SSH library's LocalForwardingPolicyPermissions. */
package com.sshtools.server.policy;

public class LocalForwardingPolicyPermissions extends PolicyPermissions {

	public LocalForwardingPolicyPermissions(SecurityManager securityManager) {
		super(securityManager);
	}
}
