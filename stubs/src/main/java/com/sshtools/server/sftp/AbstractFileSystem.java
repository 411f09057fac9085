/*
 * Stand-in for the SSH library's file system of one SFTP session: a java.nio file system (for
 * Apache SSHD's SFTP subsystem) over the context's file factory. Its default directory is the
 * user's home.
 */
package com.sshtools.server.sftp;

import com.sshtools.common.Connection;

import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.sshd.common.file.util.BaseFileSystem;
import org.apache.sshd.common.file.util.BasePath;

public class AbstractFileSystem extends BaseFileSystem<AbstractFileSystem.VirtualPath> {

	private final Connection<?> connection;
	private final AbstractFileFactory<?> fileFactory;
	private final String home;
	private boolean open = true;

	public AbstractFileSystem(Connection<?> connection, AbstractFileFactory<?> fileFactory) throws Exception {
		super(new VirtualFileSystemProvider());
		this.connection = connection;
		this.fileFactory = fileFactory;
		this.home = fileFactory.getFile("", connection).getAbsolutePath();
	}

	public AbstractFileFactory<?> getFileFactory() {
		return fileFactory;
	}

	String getUsername() {
		return connection.getUsername();
	}

	AbstractFile getFile(VirtualPath path) throws Exception {
		return fileFactory.getFile(path.toAbsolutePath().normalize().toString(), connection);
	}

	@Override
	public VirtualPath getDefaultDir() {
		return getPath(home);
	}

	@Override
	protected VirtualPath create(String root, List<String> names) {
		return new VirtualPath(this, root, names);
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public Set<String> supportedFileAttributeViews() {
		return Collections.singleton("basic");
	}

	@Override
	public UserPrincipalLookupService getUserPrincipalLookupService() {
		throw new UnsupportedOperationException();
	}

	public static class VirtualPath extends BasePath<VirtualPath, AbstractFileSystem> {

		VirtualPath(AbstractFileSystem fs, String root, List<String> names) {
			super(fs, root, names);
		}

		@Override
		public VirtualPath toRealPath(java.nio.file.LinkOption... options) {
			return toAbsolutePath().normalize();
		}

		@Override
		public java.io.File toFile() {
			throw new UnsupportedOperationException();
		}
	}
}
