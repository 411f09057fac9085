/*
 * Shell command that lists the callbacks in Callback's registry, or shows or extends one of them
 * when given a callback ID. With no argument past the first, it renders a table of address,
 * status, ID and remaining time. With an ID, it prints that callback's details, or with -i adds
 * the given seconds to its time-to-live. Tab completion offers matching callback IDs and memos
 * from the same registry.
 */
package com.sshtools.virtualsshd.callback.client;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Cell;
import com.sshtools.server.vshell.terminal.Row;
import com.sshtools.server.vshell.terminal.Table;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class ActiveCallbacks extends ShellCommand {

	public ActiveCallbacks() {
		// The -i option takes a value: a number of seconds, which run parses.
		super("active-callbacks", "Callback", "[<clientID>,<memo>,<ttl>]", new Option("i", "increasettl", true,
				"Increase the time-to-live of this session"));
		setDescription("List all currently active callbacks");
	}

	@Override
	public int complete(String buffer, int cursor, List candidates) {

		// A null buffer offers every ID and no memos. Otherwise, IDs and memos whose lowercase
		// form starts with the lowercase buffer are both offered, so one callback can add two
		// candidates.
		for (Callback callback : Callback.getCallbacks()) {
			if (buffer == null || callback.getCallbackId().toLowerCase().startsWith(buffer.toLowerCase()))
				candidates.add(callback.getCallbackId());
			if (buffer != null && callback.getMemo().toLowerCase().startsWith(buffer.toLowerCase()))
				candidates.add(callback.getMemo());

		}

		return 0;
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException {

		String[] args = cli.getArgs();
		if (args.length == 1) {
			Table table = new Table(process.getTerminal());
			Row header = new Row(new Cell("Address"), new Cell("Status"), new Cell("Callback ID"), new Cell("Time"));
			header.setStrong(true);
			table.setHeader(header);
			Row row;
			for (Callback callback : Callback.getCallbacks()) {
				String status = "Idle";
				// The checks run in this order, so a callback that reports several states shows
				// the first one: Connecting beats Connected, which beats Active, and none of them
				// gives Idle.
				if (callback.isConnecting()) {
					status = "Connecting";
				} else if (callback.isConnected()) {
					status = "Connected";
				} else if (callback.isCallbackActive()) {
					status = "Active";
				}
				row = new Row();
				row.add(new Cell(callback.getHostname() + ":" + callback.getPort()));
				row.add(new Cell(status));
				row.add(new Cell(callback.getCallbackId() == null ? "" : callback.getCallbackId()));
				row.add(new Cell(formatRemainingTime(callback)));
				table.add(row);
			}
			table.render(process.getConsole());
		} else {
			// args[1] is the callback ID; an unknown ID is reported as an IOException.
			Callback cb = Callback.getCallback(args[1]);
			if (cb == null)
				throw new IOException("No such callback.");

			if (cli.hasOption('i')) {
				// Seconds become milliseconds: -i 60 adds 60000 to the TTL. A non-numeric value
				// makes Integer.parseInt throw NumberFormatException.
				cb.setTimeToLive(cb.getTimeToLive() + (Integer.parseInt(cli.getOptionValue('i')) * 1000));
			} else {
				process.getConsole().printStringNewline("Id: " + cb.getCallbackId());
				process.getConsole().printStringNewline("Client: " + cb.getClientIdentifier());
				process.getConsole().printStringNewline("Memo: " + cb.getMemo());
				process.getConsole().printStringNewline("Port: " + cb.getPort());
				process.getConsole().printStringNewline("Remaining time: " + formatRemainingTime(cb));
				process.getConsole().printStringNewline(
						"Started: " + DateFormat.getDateTimeInstance().format(new Date(cb.getStartedTime())));
				process.getConsole().printStringNewline("TTL: " + formatTime(cb.getTimeToLive()));
			}
		}

	}

	private String formatTime(long time) {
		// Input is in milliseconds and is truncated, not rounded: 45000 gives "45s", 90000 gives
		// "1m" and 119000 also gives "1m".
		long minutes = (time / 1000) / 60;
		if (minutes == 0)
			return (time / 1000) + "s";
		else
			return minutes + "m";
	}

	private String formatRemainingTime(Callback callback) {
		return formatTime(callback.getRemainingTime());
	}

	private String toString(List<?> list) {
		StringBuilder b = new StringBuilder();
		for (Object o : list) {
			if (b.length() > 0)
				b.append(",");
			b.append(String.valueOf(o));
		}
		return b.toString();
	}

}
