package com.sshtools.virtualsshd.vfs;

import com.sshtools.server.PermissionDeniedException;
import com.sshtools.server.fs.VFSFileFactory;
import com.sshtools.server.fs.VirtualFileFactory;
import com.sshtools.server.fs.VirtualMount;
import com.sshtools.server.policy.permissions.MountPermissions;
import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Cell;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.Row;
import com.sshtools.server.vshell.terminal.Table;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;

/**
 * Shell command that mounts a VFS URI at a virtual path, remounts an entry saved in .fstab, lists
 * current mounts, or lists mountable schemes with -t.
 */
public class Mount extends ShellCommand {

	final static Log LOG = LogFactory.getLog(Mount.class);

	public Mount() {
		super("mount", "Filesystem", "[-p] [<path> [<uri>]]", new Option[] { new Option("p", false, "Mount permanently (adds to $HOME/.fstab)"),
				new Option("t", false, "Print file system types available") });
		setDescription("Mounts a VFS URI to a path or displays mounted paths");
		setBuiltIn(false);
	}

	/**
	 * Offers every VFS scheme that starts with the text from the cursor to the end of the buffer,
	 * suffixed with "://". It always returns 0, and lookup failures are only logged so completion
	 * never aborts the shell.
	 */
	@Override
	public int complete(String buffer, int cursor, List candidates) {
		if (buffer == null) {
			return 0;
		}

		try {
			FileSystemManager manager = VFS.getManager();
			String find = buffer.substring(cursor);
			for (String scheme : manager.getSchemes()) {
				if (scheme.startsWith(find))
					candidates.add(scheme + "://");
			}

		} catch (Exception e) {
			LOG.warn("Failed to grab completions for mount.", e);
		}

		return 0;
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException, PermissionDeniedException {

		// Mounting needs a VirtualFileFactory, because it owns the per-connection mount manager.
		if (!(process.getContext().getFileFactory() instanceof VirtualFileFactory)) {
			throw new IOException("File factory configured for current connection does not support mounting");
		}
		VirtualFileFactory vfs = (VirtualFileFactory) process.getContext().getFileFactory();
		Console term = process.getConsole();
		// args[0] is the command name, so one element means no arguments, two means a path, and
		// three means a path and a URI.
		String[] args = cli.getArgs();
		if (cli.hasOption('t')) {
			if (args.length > 1)
				throw new IllegalArgumentException("Cannot specifiy other arguments when listing types (-t)");
			Table table = new Table(process.getTerminal());
			FileSystemManager manager = VFS.getManager();
			Row header = new Row(new Cell("Scheme"), new Cell("Capabilities"));
			header.setStrong(true);
			table.setHeader(header);
			for (String scheme : manager.getSchemes()) {
				if (process.getConnection().getContext().getShellPolicy().checkPermission(process.getConnection(), MountPermissions.MOUNT,
						scheme + "://")) {
					StringBuilder bui = new StringBuilder();
					int i = 0;
					for (Capability cap : manager.getProviderCapabilities(scheme)) {
						if (bui.length() > 0)
							bui.append(",");
						// Starts a new line after every five names, so seven capabilities give
						// "C1,C2,C3,C4,C5,\nC6,C7".
						if (i == 5) {
							bui.append("\n");
							i = 0;
						}
						bui.append(cap.name());
						i++;
					}

					table.add(new Row(new Cell(scheme), new Cell(bui.toString())));
				}
			}
			table.render(process.getConsole());
		} else {
			// Any credentials a VFS provider asks for are prompted on this console.
			UserAuthenticator userAuthenticator = new ConsoleAuthenticator(term);
			Fstab fstab = new Fstab(userAuthenticator, process.getConnection());
			switch (args.length) {
			case 1:
				Table table = new Table(process.getTerminal());
				table.setHeader(new Row(new Cell("Path"), new Cell("Mount Point")));
				for (VirtualMount mount : vfs.getMountManager(process.getConnection()).getMounts()) {
					table.add(new Row(new Cell(mount.getMount()), new Cell(mount.getRoot())));
				}
				table.render(process.getConsole());
				break;
			case 2:
				// Remounts an entry already saved in .fstab under this path, when its URI may be
				// mounted.
				VirtualMount mount = fstab.getMountByPath(args[1]);
				if (mount == null) {
					throw new IllegalArgumentException("No such mount in .fstab");
				}
				if (!process.getConnection().getContext().getShellPolicy().checkPermission(process.getConnection(), MountPermissions.MOUNT,
						mount.getRoot())) {
					throw new IOException("You are not allowed to mount that path.");
				}
				vfs.getMountManager(process.getConnection()).mount(mount);
				break;
			case 3:
				FileSystemOptions opts = new FileSystemOptions();
				DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, userAuthenticator);
				String path = args[1];
				// This runs before the permission test and before the URI is resolved, so a path
				// already in use fails without contacting the remote file system.
				if (vfs.getMountManager(process.getConnection()).isMounted(path)) {
					throw new IOException("Already mounted");
				}
				// Permission is checked against the URI as typed, not the resolved one.
				if (process.getConnection().getContext().getShellPolicy().checkPermission(process.getConnection(), MountPermissions.MOUNT,
						args[2])) {
					FileObject resolveFile = VFS.getManager().resolveFile(args[2], opts);
					// The mount stores the resolved URI and a factory built with the same options,
					// so later access keeps using the console authenticator.
					VirtualMount newMount = new VirtualMount(path, resolveFile.getName().getURI(), vfs, new VFSFileFactory(opts), process.getConnection());
					LOG.info("Mounting " + path + " on " + resolveFile);
					vfs.getMountManager(process.getConnection()).mount(newMount);
					// The mount is written to .fstab only after the live mount succeeded, and -p
					// has no effect in the other cases.
					if (cli.hasOption('p')) {
						fstab.mount(newMount);
					}
				} else {
					throw new IOException("You are not allowed to mount that path.");
				}
				break;
			default:
				throw new IOException("Incorrect number of arguments");
			}
		}
	}

}
