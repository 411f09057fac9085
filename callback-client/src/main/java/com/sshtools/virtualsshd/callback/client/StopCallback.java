/*
 * Shell command that stops every callback whose server host name or address matches its argument,
 * ignoring case, and reports each stop.
 */
package com.sshtools.virtualsshd.callback.client;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;

public class StopCallback extends ShellCommand {

	public StopCallback() {
		super("stop-callback", "Callback", "[<serverAddress>]");
		setDescription("Stop an active callback");
	}
	
	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException {
		
		String[] args = cli.getArgs();
		// Exactly two arguments are needed: args[1] is the host name or address to match.
		if (args.length != 2)
			throw new IOException("Expects a single arguments, the callback username.");
		
		
		boolean found = false;
		// Iterates over a copy of the registry, so changes to the list made while stopping a
		// callback do not affect the loop.
		for(Callback callback : new ArrayList<Callback>(Callback.getCallbacks())) {
			
			if(callback.getHost().getHostName().equalsIgnoreCase(args[1]) || callback.getHost().getHostAddress().equalsIgnoreCase(args[1])) {
				callback.stopCallback();
				process.getConsole().printStringNewline("Callback stopped");
				found = true;
			}
			
		}
		// No match at all is reported as an IllegalArgumentException rather than an IOException.
		if(!found)
			throw new IllegalArgumentException("No callback connected to " + args[1]);

	}

}
