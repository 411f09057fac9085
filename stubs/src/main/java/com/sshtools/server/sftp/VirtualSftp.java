/*
 * The SFTP subsystem of the stand-in: Apache SSHD's sshd-sftp over each connection's
 * AbstractFileSystem. Opening fires event 10022 (CONNECTION, NFS), closing fires 10031.
 */
package com.sshtools.server.sftp;

import com.maverick.events.Event;
import com.sshtools.common.Connection;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.events.EventServiceImplementation;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileSystem;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Set;

import org.apache.sshd.common.file.FileSystemFactory;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;

public class VirtualSftp implements FileSystemFactory {

	public static final SftpSubsystemFactory FACTORY = new SftpSubsystemFactory.Builder()
			.withFileSystemAccessor(new SftpFileSystemAccessor() {
				@Override
				public SeekableByteChannel openFile(SftpSubsystemProxy subsystem, FileHandle fileHandle, Path file, String handle,
						Set<? extends OpenOption> options, FileAttribute<?>... attrs) throws IOException {
					return file.getFileSystem().provider().newByteChannel(file, options, attrs);
				}
			}).build();

	static {
		FACTORY.addSftpEventListener(new SftpEventListener() {
			@Override
			public void destroying(ServerSession session) {
				EventServiceImplementation.getInstance()
						.fireEvent(new Event(this, 10031).addAttribute("CONNECTION", Connection.of(session)));
			}
		});
	}

	public Path getUserHomeDir(SessionContext session) {
		return null;
	}

	public FileSystem createFileSystem(SessionContext session) throws IOException {
		Connection<SshServerContext> connection = Connection.of((org.apache.sshd.common.session.Session) session);
		try {
			AbstractFileSystem fs = new AbstractFileSystem(connection, connection.getContext().getFileFactory());
			EventServiceImplementation.getInstance()
					.fireEvent(new Event(this, 10022).addAttribute("CONNECTION", connection).addAttribute("NFS", fs));
			return fs;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
