/*
 * Shell command that finds a callback session by ID, gives it the caller's memo, console, session
 * channel and terminal, then waits for it to attach.
 */
package com.sshtools.virtualsshd.callback.server;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Console;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;

public class ReinitiateCallback extends ShellCommand {

	public ReinitiateCallback() {
		super("reinitiate", "Callback", "[<callbackID>,<Memo>]");
		setDescription("Reinitiate a callback session");
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException {
		String[] args = cli.getArgs();
		// Only indexes 1 and 2 are read, so exactly three tokens are needed.
		if (args.length != 3) {
			throw new IOException("Expects two arguments, Client ID and Memo.");
		}

		String callbackId = args[1];
		CallbackSession cb = CallbackSessionManager.getInstance().getSession(callbackId);
		Console term = process.getConsole();

		if (cb == null) {
			// An unknown ID prints a blank line rather than an error.
			term.printStringNewline("");
		} else {
			cb.setMemo(args[2]);
			cb.setConsole(term);
			cb.setOriginatingConnection(process.getSessionChannel());
			cb.setTerminal(process.getTerminal());
			// The ID is echoed only after this wait returns.
			cb.awaitAttachment(process);
			term.printStringNewline(callbackId);
		}
	}
}
