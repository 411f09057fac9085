/*
 * Shell command that stops every registered callback whose remote host name or address matches the
 * given argument, ignoring case, printing a line for each one stopped and failing when none match.
 */
package com.sshtools.virtualsshd.callback.client;

import com.maverick.sshd.shell.AbstractCommand;
import com.maverick.sshd.shell.VirtualProcess;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;

public class StopCallback extends AbstractCommand {

	public StopCallback() {
		super("stop-callback", "Callback", "[<serverAddress>]");
		setDescription("Stop an active callback");
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException {
		String[] args = cli.getArgs();
		// The second parsed argument is the host to match, so exactly two are required.
		if (args.length != 2) {
			throw new IOException("Expects a single arguments, the callback username.");
		}

		boolean any = false;
		// Iterates over a copy so stopping callbacks cannot disturb the loop.
		for (Callback cb : new ArrayList<>(Callback.getCallbacks())) {
			if (cb.getHost().getHostName().equalsIgnoreCase(args[1])
					|| cb.getHost().getHostAddress().equalsIgnoreCase(args[1])) {
				cb.stopCallback();
				process.getConsole().printStringNewline("Callback stopped");
				any = true;

			}
		}

		if (!any)
			throw new IllegalArgumentException("No callback connected to " + args[1]);
	}
}
