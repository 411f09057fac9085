/* Stand-in for the SSH library's revoke command: revoke USER PERMISSION TARGET removes that grant. */
package com.sshtools.server.policy.commands;

import com.sshtools.server.policy.PolicyPermissionsProvider;
import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;

public class Revoke extends ShellCommand {

	public Revoke() {
		super("revoke", "Policy", "<user|*> <permission> <target>");
		setDescription("Revoke a granted permission");
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException {
		String[] args = cli.getArgs();
		if (args.length != 4) {
			throw new IllegalArgumentException(getUsage());
		}
		List<String[]> grants = PolicyPermissionsProvider.getGrants();
		String[] grant = Arrays.copyOfRange(args, 1, 4);
		if (!grants.removeIf(g -> Arrays.equals(g, grant))) {
			throw new IllegalArgumentException("No such grant");
		}
		PolicyPermissionsProvider.setGrants(grants);
	}
}
