/*
 * Keeps a table of automatic mounts loaded from a .fstab properties file, where each key is a
 * mount path and each value is a VFS URI. Construction resolves every entry into a mount object
 * through the connection's mount manager, but nothing goes live until mountAll, and unmountAll
 * removes them again. mount and unmount change the in-memory list and the properties together,
 * then save rewrites the file so both stay in step.
 */
package com.sshtools.virtualsshd.vfs;

import com.sshtools.common.Connection;
import com.sshtools.server.PermissionDeniedException;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.fs.VFSFileFactory;
import com.sshtools.server.fs.VirtualFileFactory;
import com.sshtools.server.fs.VirtualMount;
import com.sshtools.server.fs.VirtualMountManager;
import com.sshtools.server.sftp.AbstractFile;
import com.sshtools.virtualsshd.VirtualSSHD;
import com.sshtools.virtualsshd.VirtualSSHDContextFactory;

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

/**
 * Reads and writes the automatic mounts listed in a <code>.fstab</code> file.
 */
public class Fstab {
	final static Log LOG = LogFactory.getLog(Fstab.class);
	
	/**
	 * Mounts built from the file or added through mount. They reach the mount manager only through
	 * mountAll.
	 */
	private List<VirtualMount> mounts = new ArrayList<>();
	/**
	 * The mount-path-to-URI map as stored on disk. It also keeps entries that failed to resolve.
	 */
	private Properties mountFile;
	private VirtualMountManager mountManager;
	AbstractFile fsTab;
	
	public Fstab(UserAuthenticator authenticator, Connection<SshServerContext> connection) throws IOException, PermissionDeniedException {
		this("", authenticator, connection);
	}
	
	public Fstab(String file, UserAuthenticator authenticator, Connection<SshServerContext> connection) throws IOException, PermissionDeniedException {
		// Only a VirtualFileFactory provides the per-connection mount manager that init needs.
		if (!(connection.getContext().getFileFactory() instanceof VirtualFileFactory)) {
			throw new IOException("File factory configured for current connection does not support mounting");
		}
		VirtualFileFactory vfs = (VirtualFileFactory) connection.getContext().getFileFactory();

		init(file, authenticator, vfs, connection);
	}
	
	public Fstab(String file, UserAuthenticator authenticator, Connection<SshServerContext> connection, VirtualFileFactory vfs) throws IOException, PermissionDeniedException {
		// This form skips the type check and uses the factory it is given.
		init(file, authenticator, vfs, connection);
	}
	
	private void init(String file, UserAuthenticator authenticator, VirtualFileFactory vfs, Connection<SshServerContext> connection) throws IOException, PermissionDeniedException {
		mountManager = vfs.getMountManager(connection);
		fsTab = vfs.getFile(file, connection).resolveFile(".fstab");
		mountFile = new Properties();
		// A missing .fstab leaves both tables empty, and no file is written until save.
		if(fsTab.exists()) {
			InputStream in = fsTab.getInputStream();
			try {
				mountFile.load(in);
				for(Object key : mountFile.keySet()) {
					String path = mountFile.getProperty((String)key);
					// Each entry is resolved inside its own try, so a bad URI or a failed cast is
					// logged and skipped without failing the rest.
					try {
						// Each entry gets its own options object, and the same options go to
						// VFSFileFactory, so later access uses the same authenticator.
						FileSystemOptions opts = new FileSystemOptions();
						if(authenticator!=null)
							DefaultFileSystemConfigBuilder.getInstance(). setUserAuthenticator(opts, authenticator);
						FileObject vfsFile = VFS.getManager().resolveFile(path, opts);
						// The stored root is the URI as VFS resolved it, not the raw text from the
						// file.
						mounts.add(mountManager.createMount((String)key, vfsFile.getName().getURI(), new VFSFileFactory(((VirtualSSHDContextFactory)VirtualSSHD.getInstance().getContextFactory()).getFileSystemManager(), opts)));
					}
					catch(Exception e) {
						LOG.error("Failed to resolve mount " + key + " to " + path + ", ignoring.", e);
					}
				}
			}
			finally {
				in.close();
			}
		}
	}
	
	public void mountAll() throws IOException, PermissionDeniedException {
		// Mounts are made in list order, and an exception stops the remaining ones.
		for(VirtualMount mount : mounts)
			mountManager.mount(mount);
	}

	public void unmountAll() throws IOException, PermissionDeniedException {
		for(VirtualMount mount : mounts)
			mountManager.unmount(mount);
	}

	/**
	 * Checks this table only, not the mounts that are currently live.
	 */
	public boolean isMounted(String path) {
		for(VirtualMount mount : mounts) {
			if(mount.getMount().equals(path))
				return true;
		}
		return false;
	}

	public synchronized VirtualMount getMountByPath(String path) {
		for(VirtualMount mount : mounts) {
			if(mount.getMount().equals(path))
				return mount;
		}
		// Throws rather than returning null for an unknown path.
		throw new IllegalArgumentException("No mount named " + path + " in " + fsTab.getName());
	}

	public synchronized void unmount(VirtualMount mount) throws IOException {
		// The test uses the properties, so an entry that failed to resolve is still removed from
		// the file here.
		if(!mountFile.containsKey(mount.getMount()))
			throw new IllegalArgumentException("Path " + mount.getRoot() + " not in " + fsTab.getName());
		mounts.remove(mount);
		mountFile.remove(mount.getMount());
		save();
	}

	public synchronized void mount(VirtualMount mount) throws IOException {
		if(mountFile.containsKey(mount.getMount()))
			throw new IllegalArgumentException("Path " + mount.getRoot() + " already in " + fsTab.getName());
		mounts.add(mount);
		// Records the root URI under the mount path.
		mountFile.put(mount.getMount(), mount.getRoot());
		save();
	}

	public synchronized void save() throws IOException {
		// Overwrites the whole file with the current properties.
		OutputStream out = fsTab.getOutputStream();
		try {
			mountFile.store(out, "Automatic mounts");
		} finally {
			out.close();
		}
	}
}
