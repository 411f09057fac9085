/* Stand-in for the SSH library's mount permission names. */
package com.sshtools.server.policy.permissions;

public class MountPermissions {

	public static final String MOUNT = "mount";
	public static final String UNMOUNT = "unmount";
}
