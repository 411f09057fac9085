/* Stand-in for the SSH library's grant command: grant USER PERMISSION TARGET adds a grant to the policy. */
package com.sshtools.server.policy.commands;

import com.sshtools.server.policy.PolicyPermissionsProvider;
import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;

public class Grant extends ShellCommand {

	public Grant() {
		super("grant", "Policy", "<user|*> <permission> <target>");
		setDescription("Grant a permission on a target (a trailing * matches any rest)");
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException {
		String[] args = cli.getArgs();
		if (args.length != 4) {
			throw new IllegalArgumentException(getUsage());
		}
		List<String[]> grants = PolicyPermissionsProvider.getGrants();
		grants.add(new String[] { args[1], args[2], args[3] });
		PolicyPermissionsProvider.setGrants(grants);
	}
}
