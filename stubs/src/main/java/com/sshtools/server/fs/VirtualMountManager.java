/* Stand-in for the SSH library's mount manager: the mounts of one connection. */
package com.sshtools.server.fs;

import com.sshtools.common.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VirtualMountManager {

	private final List<VirtualMount> mounts = new CopyOnWriteArrayList<VirtualMount>();
	private final VirtualFileFactory virtualFileFactory;
	private final Connection<?> connection;

	VirtualMountManager(VirtualFileFactory virtualFileFactory, Connection<?> connection) {
		this.virtualFileFactory = virtualFileFactory;
		this.connection = connection;
	}

	public VirtualMount createMount(String mount, String root, VFSFileFactory actualFileFactory) {
		return new VirtualMount(mount, root, virtualFileFactory, actualFileFactory, connection);
	}

	public synchronized void mount(VirtualMount mount) throws IOException {
		if (isMounted(mount.getMount())) {
			throw new IOException(mount.getMount() + " is already mounted");
		}
		mounts.add(mount);
	}

	public void unmount(VirtualMount mount) {
		mounts.remove(mount);
	}

	public boolean isMounted(String path) {
		return getMount(path) != null;
	}

	/** The mount at exactly this virtual path, or null. */
	public VirtualMount getMount(String path) {
		for (VirtualMount m : mounts) {
			if (m.getMount().equals(path)) {
				return m;
			}
		}
		return null;
	}

	public VirtualMount[] getMounts() {
		return mounts.toArray(new VirtualMount[0]);
	}

	/** The mount holding a virtual path: the one with the longest mount path above it. */
	VirtualMount getMountFor(String path) {
		VirtualMount best = null;
		for (VirtualMount m : mounts) {
			String p = m.getMount();
			if ((path.equals(p) || path.startsWith(p.endsWith("/") ? p : p + "/"))
					&& (best == null || p.length() > best.getMount().length())) {
				best = m;
			}
		}
		return best;
	}

	/** The names of the path's children that are mount points (or lie on the way to one). */
	List<String> mountsBelow(String path) {
		String prefix = path.endsWith("/") ? path : path + "/";
		List<String> names = new ArrayList<String>();
		for (VirtualMount m : mounts) {
			if (m.getMount().startsWith(prefix) && m.getMount().length() > prefix.length()) {
				String name = m.getMount().substring(prefix.length()).split("/")[0];
				if (!names.contains(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}
}
