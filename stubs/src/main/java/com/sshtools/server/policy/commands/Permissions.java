/* Stand-in for the SSH library's permissions command: lists the grants of the policy. */
package com.sshtools.server.policy.commands;

import com.sshtools.server.policy.PolicyPermissionsProvider;
import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Cell;
import com.sshtools.server.vshell.terminal.Row;
import com.sshtools.server.vshell.terminal.Table;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;

public class Permissions extends ShellCommand {

	public Permissions() {
		super("permissions", "Policy");
		setDescription("List the granted permissions");
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException {
		Table table = new Table(process.getTerminal());
		Row header = new Row(new Cell("User"), new Cell("Permission"), new Cell("Target"));
		header.setStrong(true);
		table.setHeader(header);
		for (String[] g : PolicyPermissionsProvider.getGrants()) {
			table.add(new Row(new Cell(g[0]), new Cell(g[1]), new Cell(g[2])));
		}
		table.render(process.getConsole());
	}
}
