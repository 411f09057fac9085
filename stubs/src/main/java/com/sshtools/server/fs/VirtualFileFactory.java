/*
 * Stand-in for the SSH library's virtual file factory: each connection gets a mount manager with
 * the user's home (the home template's root plus the user name, at its mount path with
 * ${username} replaced) and the other templates' mounts. A virtual path is served by the mount
 * with the longest path above it.
 */
package com.sshtools.server.fs;

import com.sshtools.common.Connection;
import com.sshtools.server.sftp.AbstractFile;
import com.sshtools.server.sftp.AbstractFileFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.vfs2.FileObject;

public class VirtualFileFactory implements AbstractFileFactory<AbstractFile> {

	private final VirtualMountTemplate homeTemplate;
	private final List<VirtualMountTemplate> templates = new ArrayList<VirtualMountTemplate>();
	private final Map<Connection<?>, VirtualMountManager> managers = new WeakHashMap<Connection<?>, VirtualMountManager>();

	public VirtualFileFactory(VirtualMountTemplate homeTemplate, VirtualMountTemplate[] templates) {
		this.homeTemplate = homeTemplate;
		this.templates.addAll(Arrays.asList(templates));
	}

	public void addMountTemplate(VirtualMountTemplate template) {
		templates.add(template);
	}

	public synchronized VirtualMountManager getMountManager(Connection<?> connection) throws IOException {
		VirtualMountManager manager = managers.get(connection);
		if (manager == null) {
			manager = new VirtualMountManager(this, connection);
			String user = connection.getUsername();
			String root = homeTemplate.getRoot() + user + "/";
			FileObject home = homeTemplate.getFileFactory().resolve(root);
			if (!home.exists()) {
				home.createFolder();
			}
			manager.mount(manager.createMount(homeTemplate.getMount().replace("${username}", user), root, homeTemplate.getFileFactory()));
			for (VirtualMountTemplate t : templates) {
				manager.mount(manager.createMount(t.getMount().replace("${username}", user), t.getRoot(), t.getFileFactory()));
			}
			managers.put(connection, manager);
		}
		return manager;
	}

	/** A path not starting with / is relative to the home mount; "" is the home itself. */
	public AbstractFile getFile(String path, Connection<?> connection) throws IOException {
		VirtualMountManager manager = getMountManager(connection);
		String home = manager.getMounts()[0].getMount();
		String absolute = normalise(path.startsWith("/") ? path : home + "/" + path);
		VirtualMount mount = manager.getMountFor(absolute);
		if (mount == null) {
			throw new IOException("No mount holds " + absolute);
		}
		String rest = absolute.substring(Math.min(absolute.length(), mount.getMount().length()));
		String root = mount.getRoot();
		String uri = (root.endsWith("/") ? root.substring(0, root.length() - 1) : root) + (rest.startsWith("/") || rest.isEmpty() ? rest : "/" + rest);
		return new VFSFile(mount.getActualFileFactory().resolve(uri), absolute, this, connection);
	}

	static String normalise(String path) {
		List<String> names = new ArrayList<String>();
		for (String n : path.split("/")) {
			if (n.equals("..")) {
				if (!names.isEmpty()) {
					names.remove(names.size() - 1);
				}
			} else if (!n.isEmpty() && !n.equals(".")) {
				names.add(n);
			}
		}
		return "/" + String.join("/", names);
	}
}
