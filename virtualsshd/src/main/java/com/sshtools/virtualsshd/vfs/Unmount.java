package com.sshtools.virtualsshd.vfs;

import com.sshtools.server.PermissionDeniedException;
import com.sshtools.server.fs.VirtualFileFactory;
import com.sshtools.server.fs.VirtualMount;
import com.sshtools.server.policy.permissions.MountPermissions;
import com.sshtools.server.sftp.AbstractFile;
import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.vfs2.UserAuthenticator;

/**
 * Shell command that removes a mount from the current connection, and with -p also from .fstab.
 */
public class Unmount extends ShellCommand {

	public Unmount() {
		super("unmount", "Filesystem", "[-p] [<path>]", new Option[] { new Option("p", false, "Unmount permanently (removes from $HOME/.fstab)") });
		setDescription("Unmount a path");
		setBuiltIn(false);
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException, PermissionDeniedException {

		if (!(process.getContext().getFileFactory() instanceof VirtualFileFactory)) {
			throw new IOException("File factory configured for current connection does not support mounting");
		}
		VirtualFileFactory vfs = (VirtualFileFactory) process.getContext().getFileFactory();
		String[] args = cli.getArgs();
		switch (args.length) {
		case 2:
			UserAuthenticator userAuthenticator = new ConsoleAuthenticator(process.getConsole());
			Fstab fstab = new Fstab(userAuthenticator, process.getConnection());
			String mountPath = args[1];
			VirtualMount mount = vfs.getMountManager(process.getConnection()).getMount(mountPath);
			if (mount == null) {
				// Falls back to resolving the argument against the current directory and matching
				// it to a mount path. If several mounts match, the last one is kept.
				AbstractFile mountRoot = process.getCurrentDirectory().resolveFile(args[1]);
				for (VirtualMount m : vfs.getMountManager(process.getConnection()).getMounts()) {
					if (m.getMount().equals(mountRoot.getAbsolutePath())) {
						mount = m;
					}
				}
			}
			if (mount == null) {
				throw new IOException("No mount named " + args[1]);
			}
			// Permission is checked against the mount's root rather than the argument as typed.
			if (process.getConnection().getContext().getShellPolicy().checkPermission(process.getConnection(), MountPermissions.UNMOUNT, mount.getRoot())) {
				vfs.getMountManager(process.getConnection()).unmount(mount);
				// Only a permitted unmount also removes the .fstab entry.
				if (cli.hasOption('p')) {
					if (fstab.isMounted(mount.getMount())) {
						fstab.unmount(fstab.getMountByPath(mount.getMount()));
					}
				}
			} else {
				throw new IOException("You are not allowed to unmount that path.");
			}
			break;
		default:
			throw new IOException("Incorrect number of arguments");
		}

	}

}
