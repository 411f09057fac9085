/* Stand-in for the SSH library's shell command: a name, options (commons-cli) and run(). */
package com.sshtools.server.vshell;

import com.sshtools.server.PermissionDeniedException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public abstract class ShellCommand {

	private final String commandName;
	private final String signature;
	private final Options options = new Options();
	private String description;

	public ShellCommand(String name, String subsystem) {
		this(name, subsystem, "");
	}

	public ShellCommand(String name, String subsystem, String signature, Option... options) {
		this.commandName = name;
		this.signature = signature;
		for (Option o : options) {
			this.options.addOption(o);
		}
	}

	public String getCommandName() {
		return commandName;
	}

	public Options getOptions() {
		return options;
	}

	public String getUsage() {
		return "Usage: " + commandName + " " + signature;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setBuiltIn(boolean builtIn) {
	}

	public abstract void run(CommandLine cli, VirtualProcess process) throws IOException, PermissionDeniedException;

	/** Adds the completions of buffer (from cursor on) to candidates. */
	public int complete(String buffer, int cursor, List candidates) {
		return 0;
	}
}
