/* Stand-in for the SSH library's RemoteForwardingPolicyPermissions. */
package com.sshtools.server.policy;

public class RemoteForwardingPolicyPermissions extends PolicyPermissions {

	public RemoteForwardingPolicyPermissions(SecurityManager securityManager) {
		super(securityManager);
	}
}
