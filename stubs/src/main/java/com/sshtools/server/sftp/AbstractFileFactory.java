/* Stand-in for the SSH library's file factory: the file at a path, for a connection. */
package com.sshtools.server.sftp;

import com.sshtools.common.Connection;
import com.sshtools.server.PermissionDeniedException;

import java.io.IOException;

public interface AbstractFileFactory<T extends AbstractFile> {

	T getFile(String path, Connection<?> connection) throws IOException, PermissionDeniedException;
}
