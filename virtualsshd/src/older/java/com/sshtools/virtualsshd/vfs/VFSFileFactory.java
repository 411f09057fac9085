/*
 * Creates Commons VFS backed files for a mount. Each requested path becomes a VFSFile carrying
 * this factory's shared file system options, such as an authenticator, and the factory offers no
 * mounting of its own.
 */
package com.sshtools.virtualsshd.vfs;

import com.maverick.sshd.Connection;
import com.maverick.sshd.PermissionDeniedException;
import com.maverick.sshd.fs.AbstractFileFactory;
import com.maverick.sshd.fs.NoMount;
import com.maverick.sshd.fs.VFSFile;
import com.maverick.sshd.sftp.MountManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.vfs2.FileSystemOptions;

public class VFSFileFactory implements AbstractFileFactory<VFSFile, NoMount> {

	
	/**
	 * Shared by every file this factory creates, so an authenticator set on it applies to all of
	 * them.
	 */
	FileSystemOptions opts;
	
	/**
	 * Uses empty options, so the files get no authenticator.
	 */
	public VFSFileFactory() throws FileNotFoundException {
		this(new FileSystemOptions());
	}

	public VFSFileFactory(FileSystemOptions opts) throws FileNotFoundException {
		this.opts = opts;
	}
	

	@Override
	public VFSFile getFile(String path, Connection con)
			throws PermissionDeniedException, IOException {
		return new VFSFile(path, this, con, opts);
	}

	/**
	 * Reports no mount support, matching getMountManager below, which throws
	 * UnsupportedOperationException.
	 */
	public boolean supportsMount() {
		return false;
	}

	public MountManager<NoMount> getMountManager(
			Connection con) throws IOException, PermissionDeniedException {
		throw new UnsupportedOperationException();
	}

}
