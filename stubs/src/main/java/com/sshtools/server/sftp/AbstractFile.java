/* Stand-in for the SSH library's file: one file of the virtual file system. */
package com.sshtools.server.sftp;

import com.sshtools.server.PermissionDeniedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface AbstractFile {

	String getName();

	/** The virtual path. */
	String getAbsolutePath();

	boolean exists() throws IOException;

	boolean isDirectory() throws IOException;

	long length() throws IOException;

	long lastModified() throws IOException;

	List<AbstractFile> getChildren() throws IOException, PermissionDeniedException;

	AbstractFile resolveFile(String child) throws IOException, PermissionDeniedException;

	void createFolder() throws IOException;

	void delete() throws IOException;

	void moveTo(AbstractFile target) throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	/** Random access to the content: read, write or both. */
	org.apache.commons.vfs2.RandomAccessContent getRandomAccessContent(boolean write) throws IOException;
}
