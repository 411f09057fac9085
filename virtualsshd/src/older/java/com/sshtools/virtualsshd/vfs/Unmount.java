package com.sshtools.virtualsshd.vfs;

import com.maverick.sshd.PermissionDeniedException;
import com.maverick.sshd.fs.AbstractFileSystem;
import com.maverick.sshd.policy.permissions.MountPermission;
import com.maverick.sshd.sftp.AbstractFile;
import com.maverick.sshd.sftp.FileSystemMount;
import com.maverick.sshd.shell.AbstractCommand;
import com.maverick.sshd.shell.VirtualProcess;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;

/**
 * Removes a live mount; with -p it then drops the matching .fstab entry.
 */
public class Unmount extends AbstractCommand {

	public Unmount() {
		super("unmount", "Filesystem", "[-p] [<path>]");
		setDescription("Unmount a path");
		setBuiltIn(false);
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process)
			throws IOException, PermissionDeniedException {
		AbstractFileSystem fs = process.getFileSystem();
		if (!fs.supportsMounting()) {
			throw new IllegalArgumentException("File system is not mountable");
		}

		String[] args = cli.getArgs();

		// Index 0 holds the command name, so exactly one path argument is accepted.
		switch (args.length) {
		case 2:
			/* A mount path is normally specified as just the absolute path i.e. /foo */
			String mountPath = args[1];
			FileSystemMount mount = fs.getMountManager().getMount(mountPath);
			if(mount==null) {
				/* Failed, try and resolve the mount point at a relative path */
				AbstractFile mountRoot = process.getCurrentDirectory().resolveFile(args[1]);
				for(FileSystemMount m : fs.getMountManager().getMounts())
				{
					if(m.getMount().equals(mountRoot.getAbsolutePath())) {
						mount = m;
					}
				}
			}
			if (mount == null) {
				throw new IOException("No mount named " + args[1]);
			} else {
				// Permission is checked against both the mount path and its root.
				if (process.getConnection()
						.getContext()
						.getShellPolicy()
						.checkPermission(
								process.getConnection(),
								new MountPermission(mount.getMount(), mount
										.getRoot(), "unmount"))) {
					fs.getMountManager().unmount(mount);
					// Only a permitted unmount also removes the .fstab entry.
					if (cli.hasOption('p')) {
						Fstab tab = new Fstab(fs);
						if(tab.isMounted(mount.getMount())) {
							tab.unmount(tab.getMountByPath(mount.getMount()));
						}
					}
				} else {
					throw new IOException(
							"You are not allowed to unmount that path.");
				}
			}
			break;
		default:
			throw new IOException("Incorrect number of arguments");
		}
	}
}
