/* Stand-in for the SSH library's commons-vfs2 file: a FileObject seen at a virtual path. */
package com.sshtools.server.fs;

import com.sshtools.common.Connection;
import com.sshtools.server.PermissionDeniedException;
import com.sshtools.server.sftp.AbstractFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

public class VFSFile implements AbstractFile {

	private final FileObject file;
	private final String path;
	private final VirtualFileFactory virtualFileFactory;
	private final Connection<?> connection;

	public VFSFile(FileObject file, String path, VirtualFileFactory virtualFileFactory, Connection<?> connection) {
		this.file = file;
		this.path = path;
		this.virtualFileFactory = virtualFileFactory;
		this.connection = connection;
	}

	public String getName() {
		return path.equals("/") ? "/" : path.substring(path.lastIndexOf('/') + 1);
	}

	public String getAbsolutePath() {
		return path;
	}

	public boolean exists() throws IOException {
		return file.exists() || isDirectory();
	}

	public boolean isDirectory() throws IOException {
		VirtualMountManager mounts = virtualFileFactory.getMountManager(connection);
		return file.getType() == FileType.FOLDER || mounts.isMounted(path) || !mounts.mountsBelow(path).isEmpty();
	}

	public long length() throws IOException {
		return file.getType() == FileType.FILE ? file.getContent().getSize() : 0;
	}

	public long lastModified() throws IOException {
		return file.exists() ? file.getContent().getLastModifiedTime() : 0;
	}

	public List<AbstractFile> getChildren() throws IOException, PermissionDeniedException {
		List<String> names = new ArrayList<String>();
		if (file.getType() == FileType.FOLDER) {
			for (FileObject child : file.getChildren()) {
				names.add(child.getName().getBaseName());
			}
		}
		for (String name : virtualFileFactory.getMountManager(connection).mountsBelow(path)) {
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		List<AbstractFile> children = new ArrayList<AbstractFile>();
		for (String name : names) {
			children.add(resolveFile(name));
		}
		return children;
	}

	public AbstractFile resolveFile(String child) throws IOException, PermissionDeniedException {
		return virtualFileFactory.getFile(child.startsWith("/") ? child : (path.endsWith("/") ? path : path + "/") + child, connection);
	}

	public void createFolder() throws IOException {
		file.createFolder();
	}

	public void delete() throws IOException {
		if (!file.delete()) {
			throw new IOException("Could not delete " + path);
		}
	}

	public void moveTo(AbstractFile target) throws IOException {
		file.moveTo(((VFSFile) target).file);
	}

	public InputStream getInputStream() throws IOException {
		return file.getContent().getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return file.getContent().getOutputStream();
	}

	public RandomAccessContent getRandomAccessContent(boolean write) throws IOException {
		return file.getContent().getRandomAccessContent(write ? RandomAccessMode.READWRITE : RandomAccessMode.READ);
	}

	@Override
	public String toString() {
		return path + " (" + file.getName().getURI() + ")";
	}
}
