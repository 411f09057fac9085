/* The login shell of the stand-in: each line runs the named command of the ShellCommandFactory. */
package com.sshtools.server.vshell;

import com.sshtools.server.vshell.terminal.Console;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.PosixParser;

public class CommandShell extends AbstractShell {

	private final ShellCommandFactory commandFactory;

	public CommandShell(ShellCommandFactory commandFactory) {
		super("shell", "Shell");
		this.commandFactory = commandFactory;
	}

	@Override
	protected int doSpawn(Console term, VirtualProcess process, String[] args, boolean background) throws UnsupportedCommandException {
		ShellCommand cmd;
		try {
			cmd = commandFactory.createCommand(args[0]);
		} catch (Exception e) {
			throw new UnsupportedCommandException("Could not create " + args[0] + ". " + e);
		}
		if (cmd == null) {
			throw new UnsupportedCommandException(args[0] + ": command not found");
		}
		try {
			CommandLine cli = new PosixParser().parse(cmd.getOptions(), args);
			cmd.run(cli, process);
		} catch (org.apache.commons.cli.ParseException e) {
			throw new UnsupportedCommandException(e.getMessage() + "\n" + cmd.getUsage());
		} catch (Exception e) {
			throw new UnsupportedCommandException(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return 0;
	}
}
