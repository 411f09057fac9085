/*
 * Keeps a persistent list of mounts in a properties file named .fstab. Each key is a mount path
 * and each value a Commons VFS URI. The constructor reads the file and turns each entry into a
 * VirtualMount that serves the URI through a VFSFileFactory, and entries that fail to resolve are
 * logged and skipped. mountAll hands the loaded mounts to the file system's mount manager. mount
 * and unmount change both the in-memory list and the properties and then rewrite the whole file
 * through save.
 */
package com.sshtools.virtualsshd.vfs;

import com.maverick.sshd.Connection;
import com.maverick.sshd.PermissionDeniedException;
import com.maverick.sshd.fs.AbstractFileSystem;
import com.maverick.sshd.fs.VirtualFileFactory;
import com.maverick.sshd.fs.VirtualMount;
import com.maverick.sshd.sftp.AbstractFile;
import com.maverick.sshd.sftp.FileSystemMount;
import com.maverick.sshd.sftp.MountManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;

public class Fstab {
	static final Log LOG = LogFactory.getLog(Fstab.class);

	/**
	 * Mounts loaded from the file plus any added through mount; holding them here does not make
	 * them live.
	 */
	private List<FileSystemMount> mounts = new ArrayList<FileSystemMount>();
	/**
	 * In-memory copy of the file, and its keys decide whether mount and unmount accept a path.
	 */
	private Properties mountFile;
	private MountManager mountManager;
	AbstractFile fsTab;

	public Fstab(AbstractFileSystem<?, ?> fs) throws IOException,
			PermissionDeniedException {
		this(fs, null, null);
	}

	public Fstab(AbstractFileSystem<?, ?> fs,
			UserAuthenticator authenticator, Connection connection)
			throws IOException, PermissionDeniedException {
		this(fs, "", authenticator, connection);
	}
	
	@SuppressWarnings("unchecked")
	public Fstab(AbstractFileSystem<?, ?> fs, String file, UserAuthenticator authenticator,
			Connection connection) throws IOException,
			PermissionDeniedException {

		// Fails before touching the file when the file system has no mount manager to take the
		// entries.
		if (!fs.supportsMounting()) {
			throw new IllegalArgumentException("File system is not mountable");
		}

		mountManager = fs.getMountManager();

		AbstractFile fsh = fs.resolveFile(file);

		fsTab = fsh.resolveFile(".fstab");
		mountFile = new Properties();
		// A missing .fstab leaves the list empty, and the file is only created by a later save.
		if (fsTab.exists()) {
			InputStream in = fsTab.getInputStream();
			try {
				mountFile.load(in);

				for (Object key : mountFile.keySet()) {
					String path = mountFile.getProperty((String) key);
					try {
						// Options are built per entry so each VirtualMount gets its own
						// VFSFileFactory, and without an authenticator VFS has no credential
						// callback.
						FileSystemOptions opts = new FileSystemOptions();
						if(authenticator!=null)
							DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(
									opts, authenticator);
						FileObject vfsFile = VFS.getManager().resolveFile(path,
								opts);
						// The stored mount root is the URI of the resolved VFS name, not the raw
						// property text.
						mounts.add(new VirtualMount((String) key, vfsFile.getName()
								.getURI(), (VirtualFileFactory) fs.getFileFactory(),
								new VFSFileFactory(opts), connection));
					} catch (Exception e) {
						// Catching per entry means one bad URI or failed login drops only that
						// mount, and the rest still load.
						LOG.error(
								"Failed to resolve mount " + key + " to " + path
										+ ", ignoring.", e);
					}
				}
			} finally {
				in.close();
			}
		}
	}

	public void mountAll() throws IOException, PermissionDeniedException {
		for (FileSystemMount m : mounts) {
			mountManager.mount(m);
		}
	}
	
	public boolean isMounted(String path) {
		for(FileSystemMount m : mounts) {
			if(m.getMount().equals(path)) {
				return true;
			}
		}
		return false;
	}

	public synchronized FileSystemMount getMountByPath(String path) {
		for(FileSystemMount m : mounts) {
			if(m.getMount().equals(path)) {
				return m;
			}
		}
		// Never returns null, because an unknown path throws instead.
		throw new IllegalArgumentException("No mount named " + path + " in " + fsTab.getName());
	}
	
	public synchronized void unmount(FileSystemMount mount) throws IOException {
		// Membership is checked against the file's keys, not the in-memory list.
		if(!mountFile.containsKey(mount.getMount())) {
			throw new IllegalArgumentException("Path " + mount.getRoot() + " not in " + fsTab.getName());
		}
		mounts.remove(mount);
		mountFile.remove(mount.getMount());
		save();
	}

	public synchronized void mount(FileSystemMount mount) throws IOException {
		if(mountFile.containsKey(mount.getMount())) {
			throw new IllegalArgumentException("Path " + mount.getRoot() + " already in " + fsTab.getName());
		}
		mounts.add(mount);
		// The persisted value is the mount root, which for a mount made by the mount command is
		// the resolved URI.
		mountFile.put(mount.getMount(), mount.getRoot());
		save();
	}
	
	public synchronized void save() throws IOException {
		OutputStream out = fsTab.getOutputStream();
		try {
			// Properties.store writes every entry after a header comment, replacing the previous
			// file contents.
			mountFile.store(out, "Automatic mounts");
		} finally {
			out.close();
		}
	}
}
