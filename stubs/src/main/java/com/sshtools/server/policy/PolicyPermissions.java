/* Stand-in for the SSH library's permission policies: each answers from PolicyPermissionsProvider's grants. */
package com.sshtools.server.policy;

import com.sshtools.common.Connection;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PolicyPermissions {

	private static final Log LOG = LogFactory.getLog(PolicyPermissions.class);

	protected PolicyPermissions(SecurityManager securityManager) {
	}

	public boolean checkPermission(Connection<?> connection, String permission, String target) {
		try {
			return PolicyPermissionsProvider.isGranted(connection.getUsername(), permission, target);
		} catch (IOException e) {
			LOG.error("Could not read the policy", e);
			return false;
		}
	}
}
