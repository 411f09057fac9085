/*
 * Implements a shell command with four forms: list Commons VFS schemes, list live mounts, mount a
 * path saved in .fstab, or mount a VFS URI at a path and optionally save it to .fstab. The -t
 * option and the argument count choose the form. Before the mount manager is changed, each mount
 * is checked against the connection's shell policy with a MountPermission. Credentials the remote
 * file system asks for are prompted on the console through ConsoleAuthenticator, and tab
 * completion offers scheme prefixes.
 */
package com.sshtools.virtualsshd.vfs;

import com.maverick.sshd.PermissionDeniedException;
import com.maverick.sshd.fs.AbstractFileSystem;
import com.maverick.sshd.fs.VirtualFileFactory;
import com.maverick.sshd.fs.VirtualMount;
import com.maverick.sshd.policy.permissions.MountPermission;
import com.maverick.sshd.sftp.FileSystemMount;
import com.maverick.sshd.shell.AbstractCommand;
import com.maverick.sshd.shell.VirtualProcess;
import com.maverick.sshd.shell.terminal.Cell;
import com.maverick.sshd.shell.terminal.Console;
import com.maverick.sshd.shell.terminal.Row;
import com.maverick.sshd.shell.terminal.Table;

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

public class Mount extends AbstractCommand {

	static final Log LOG = LogFactory.getLog(Mount.class);

	public Mount() {
		// Option p takes no value and requests persistence, and option t takes no value and
		// switches to the scheme listing.
		super(
				"mount",
				"Filesystem",
				"[-p] [<path> [<uri>]]",
				new Option[] {
						new Option(
								"p",
								false,
								"Mount permanently (adds to $HOME/.fstab)"),
						new Option("t", false, "Print file system types available") });
		setDescription("Mounts a VFS URI to a path or displays mounted paths");
		setBuiltIn(false);
	}

	@Override
	public int complete(String buffer, int cursor, List candidates) {

		VirtualProcess process = VirtualProcess.getCurrentProcess();
		process.getFileSystem();
		

		// With no buffer there is nothing to complete, and no candidate is added.
		if(buffer==null)
			return 0;
		try {
			FileSystemManager manager = VFS.getManager();
			// Offers every scheme that starts with the text before the cursor, with "://" appended.
			String find = buffer.substring(0, cursor);

			for (String scheme : manager.getSchemes()) {

				if (scheme.startsWith(find)) {
					candidates.add(scheme + "://");
				}
			}
		} catch (Exception e) {
			// A cursor past the end of the buffer makes substring throw, which lands here and
			// leaves candidates unchanged.
			LOG.warn("Failed to grab completions for mount.", e);
		}
		return 0;
	}

	public void run(CommandLine cli, VirtualProcess process)
			throws IOException, PermissionDeniedException {
		AbstractFileSystem fs = process.getFileSystem();
		if (!fs.supportsMounting()) {
			throw new IllegalArgumentException("File system is not mountable");
		}
		Console term = process.getConsole();

		// The array counts one leading element that is never read. A length of 1 means no path, 2
		// means a path, and 3 means a path and a URI.
		String[] args = cli.getArgs();

		if (cli.hasOption('t')) {
			// So -t allows nothing besides that leading element.
			if (args.length > 1) {
				throw new IllegalArgumentException(
						"Cannot specifiy other arguments when listing types (-t)");
			}
			Table table = new Table(process.getTerminal());
			FileSystemManager manager = VFS.getManager();
			Row header = new Row(new Cell[] { new Cell("Scheme"),
					new Cell("Capabilities") });
			header.setStrong(true);
			table.setHeader(header);
			for (String scheme : manager.getSchemes()) {
				// A scheme is listed only if the policy would let this connection mount it at
				// /mnt, so the table shows what the user may use rather than every installed
				// provider.
				if (process.getConnection().getContext().getShellPolicy().checkPermission(process.getConnection(), new MountPermission(scheme + "://", "/mnt", "mount"))) {
					StringBuilder bui = new StringBuilder();
					int i = 0;
					for (Capability cap : manager.getProviderCapabilities(scheme)) {
						if (bui.length() > 0) {
							bui.append(",");
						}
						// Starts a new line after every five names. For six capabilities A to F,
						// the cell reads "A,B,C,D,E," and then "F" on the next line.
						if(i==5) {
							bui.append("\n");
							i = 0;
						}
						bui.append(cap.name());
						i++;
					}
	
					table.add(new Row(new Cell[] { new Cell(scheme),
							new Cell(bui.toString()) }));
				}
			}
			table.render(process.getConsole());
		} else {
			UserAuthenticator userAuthenticator = new ConsoleAuthenticator(term);
			// Loaded before the switch, so .fstab is read and each entry resolved, possibly
			// prompting for credentials, even when only listing.
			Fstab fstab = new Fstab(fs, userAuthenticator, process.getConnection());
			switch (args.length) {
			case 1:
				Table table = new Table(process.getTerminal());
				table.setHeader(new Row(new Cell[] { new Cell("Path"),
						new Cell("Mount Point") }));
				// Lists live mounts from the mount manager, not the .fstab entries.
				for (FileSystemMount m : fs.getMountManager().getMounts()) {
					table.add(new Row(new Cell[] { new Cell(m.getMount()),
							new Cell(m.getRoot()) }));
				}
				table.render(process.getConsole());
				break;
			case 2:
				// getMountByPath throws IllegalArgumentException for a path that is not in .fstab.
				FileSystemMount mount = fstab.getMountByPath(args[1]);
				if(mount==null) {
					throw new IllegalArgumentException("No such mount in .fstab");
				}
				// The same permission as a mount typed in full.
				if (!process.getConnection().getContext().getShellPolicy()
						.checkPermission(process.getConnection(),
								new MountPermission(mount.getMount(), mount.getRoot(), "mount"))) {
					throw new IOException(
							"You are not allowed to mount that path.");
				}
				// Mounts the saved entry for this session only, and .fstab is unchanged.
				fs.getMountManager().mount(mount);
				break;
			case 3:
				FileSystemOptions opts = new FileSystemOptions();
				// The console authenticator lets VFS ask for credentials while the URI is resolved
				// below.
				DefaultFileSystemConfigBuilder.getInstance()
						.setUserAuthenticator(opts, userAuthenticator);
				String path = args[1];

				// Checked before the permission test and URI resolution, so an occupied path fails
				// without prompting or connecting.
				if (fs.getMountManager().isMounted(path)) {
					throw new IOException("Already mounted");
				}
				if (process.getConnection().getContext().getShellPolicy()
						.checkPermission(process.getConnection(),
								new MountPermission(path, args[2], "mount"))) {
					FileObject resolveFile = VFS.getManager().resolveFile(
							args[2], opts);
					// The recorded root is the resolved name's URI, which is also what -p saves to
					// .fstab.
					VirtualMount newMount = new VirtualMount(path,
							resolveFile.getName().getURI(),
							(VirtualFileFactory) fs
							.getFileFactory(), new VFSFileFactory(opts),
							process.getConnection());

					LOG.info("Mounting " + path + " on " + resolveFile);

					fs.getMountManager().mount(newMount);
					// Persisting happens after the live mount. If the path is already a key in
					// .fstab, fstab.mount throws while the new mount stays active.
					if (cli.hasOption('p')) {
						fstab.mount(newMount);
					}
				} else {
					throw new IOException(
							"You are not allowed to mount that path.");
				}

				break;
			default:
				throw new IOException("Incorrect number of arguments");
			}
		}
	}
}
