/* Stand-in for the SSH library's mount template: a virtual path, a root URI and its file factory. */
package com.sshtools.server.fs;

public class VirtualMountTemplate {

	private final String mount;
	private final String root;
	private final VFSFileFactory fileFactory;

	public VirtualMountTemplate(String mount, String root, VFSFileFactory fileFactory) {
		this.mount = mount;
		this.root = root;
		this.fileFactory = fileFactory;
	}

	public String getMount() {
		return mount;
	}

	public String getRoot() {
		return root;
	}

	public VFSFileFactory getFileFactory() {
		return fileFactory;
	}
}
