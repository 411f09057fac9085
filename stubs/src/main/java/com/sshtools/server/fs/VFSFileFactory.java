/* Stand-in for the SSH library's commons-vfs2 file factory: resolves URIs with its manager and options. */
package com.sshtools.server.fs;

import java.io.IOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;

public class VFSFileFactory {

	private final FileSystemManager manager;
	private final FileSystemOptions options;

	public VFSFileFactory(FileSystemManager manager) {
		this(manager, new FileSystemOptions());
	}

	public VFSFileFactory(FileSystemOptions options) throws IOException {
		this(VFS.getManager(), options);
	}

	public VFSFileFactory(FileSystemManager manager, FileSystemOptions options) {
		this.manager = manager;
		this.options = options;
	}

	public FileObject resolve(String uri) throws IOException {
		return manager.resolveFile(uri, options);
	}

}
