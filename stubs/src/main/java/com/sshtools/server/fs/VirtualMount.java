/* Stand-in for the SSH library's mount: getMount() is the virtual path, getRoot() the URI mounted there. */
package com.sshtools.server.fs;

import com.sshtools.common.Connection;

public class VirtualMount {

	private final String mount;
	private final String root;
	private final VFSFileFactory actualFileFactory;

	public VirtualMount(String mount, String root, VirtualFileFactory virtualFileFactory, VFSFileFactory actualFileFactory,
			Connection<?> connection) {
		this.mount = mount;
		this.root = root;
		this.actualFileFactory = actualFileFactory;
	}

	public String getMount() {
		return mount;
	}

	public String getRoot() {
		return root;
	}

	public VFSFileFactory getActualFileFactory() {
		return actualFileFactory;
	}

	@Override
	public String toString() {
		return mount + " on " + root;
	}
}
