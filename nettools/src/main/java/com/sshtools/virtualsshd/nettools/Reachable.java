/*
 * Checks whether each host named on the command line can be reached and prints a timestamped line
 * per host. By default it uses InetAddress.isReachable with a 5000 ms timeout. With -s it instead
 * opens and closes a TCP connection to the given port. With -r the whole host list is tested again
 * after each -i pause, until the sleep fails.
 */
package com.sshtools.virtualsshd.nettools;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class Reachable extends ShellCommand {

	public static final String SUBSYSTEM_NETWORK = "Network";

	DateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss:SSS");

	public Reachable() {
		super("reachable", SUBSYSTEM_NETWORK, "<address>", new Option[] { 
				new Option("s", "socket", true,
				"Test using TCP/IP socket connection instead of ICMP or ECHO. Argument is port"),
				new Option("r", false, "Repeat test"), 
				new Option("i", true, "Interval between repeated tests") });
		setDescription("Test if a host is reachable.");
	}

	public void run(CommandLine cli, VirtualProcess process) throws IOException {
		String[] args = cli.getArgs();
		// The loop below starts at args[1], so at least one host must follow args[0].
		if (args.length < 2)
			throw new IllegalArgumentException("Not enough arguments.");

		for (;;) {
			for (int i = 1; i < args.length; i++) {
				try {
					InetAddress addr = InetAddress.getByName(args[i]);
					if (cli.hasOption('s')) {
						int port = Integer.parseInt(cli.getOptionValue("s"));
						// Success is printed only if the connection opens. A refused or failed
						// connection throws an IOException out of run, which ends any repeat, and
						// a non-numeric port throws NumberFormatException the same way.
						Socket s = new Socket(addr, port);
						try {
							process.getConsole().printStringNewline(dateFormat.format(new Date()) + ": " + addr
									+ " is reachable on port " + port);
						} finally {
							s.close();
						}
					} else {
						if (addr.isReachable(5000)) {
							process.getConsole()
									.printStringNewline(dateFormat.format(new Date()) + ": " + addr + " is reachable");
						} else {
							process.getConsole().printStringNewline(
									dateFormat.format(new Date()) + ": " + addr + " is NOT reachable");
						}
					}
				} catch (UnknownHostException uhe) {
					// Only an unresolvable name is caught per host, so the remaining hosts are
					// still tested.
					process.getConsole().printStringNewline(
							dateFormat.format(new Date()) + ": " + args[i] + " could not be resolved.");
				}
			}

			if (!cli.hasOption("r"))
				return;

			try {
				// -i is in milliseconds, default 1000. A bad value or an interrupt is printed and
				// ends the repeat.
				Thread.sleep(Long.parseLong(cli.getOptionValue('i', "1000")));
			} catch (NumberFormatException nfe) {
				process.getConsole().printStringNewline("Invalid interval. " + nfe.getMessage());
				return;
			} catch (InterruptedException e) {
				process.getConsole().printStringNewline("Interrupted.");
				// Restores the interrupt flag that catching InterruptedException cleared, so the
				// caller can still see it.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
