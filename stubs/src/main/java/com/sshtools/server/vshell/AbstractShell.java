/*
 * Stand-in for the SSH library's shell command base: a prompt loop that splits each line into
 * words (quotes respected, see split) and hands them to doSpawn; with -c it runs its own arguments once.
 * Errors are printed and the loop goes on; Ctrl+D ends it.
 */
package com.sshtools.server.vshell;

import com.sshtools.server.PermissionDeniedException;
import com.sshtools.server.vshell.terminal.Console;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;

public abstract class AbstractShell extends ShellCommand {

	public AbstractShell(String name, String subsystem, String signature, Option... options) {
		super(name, subsystem, signature, options);
	}

	public AbstractShell(String name, String subsystem) {
		super(name, subsystem);
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException, PermissionDeniedException {
		Console term = process.getConsole();
		if (cli.hasOption('c')) {
			String[] args = cli.getArgs();
			spawn(term, process, Arrays.copyOfRange(args, 1, args.length));
			return;
		}
		String line;
		while ((line = term.readLine(getPrompt(process))) != null) {
			String[] words = split(line);
			if (words.length > 0) {
				spawn(term, process, words);
			}
		}
		term.printNewline();
	}

	private void spawn(Console term, VirtualProcess process, String[] args) throws IOException {
		try {
			doSpawn(term, process, args, false);
		} catch (UsageException e) {
			term.printStringNewline(e.getMessage());
		} catch (Exception e) {
			term.printStringNewline(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	protected String getPrompt(VirtualProcess process) {
		return process.getContext().getPrompt();
	}

	protected abstract int doSpawn(Console term, VirtualProcess process, String[] args, boolean background)
			throws UnsupportedCommandException, IllegalAccessException, InstantiationException, ParseException, IOException,
			PermissionDeniedException, UsageException;

	/**
	 * Splits a line at white space. Quotes keep a word together: double quotes are dropped, single
	 * quotes (SQL's string quotes) stay in the word.
	 */
	public static String[] split(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		char quote = 0;
		for (char c : line.toCharArray()) {
			if (quote == 0 && Character.isWhitespace(c)) {
				if (word != null) {
					words.add(word.toString());
					word = null;
				}
				continue;
			}
			if (word == null) {
				word = new StringBuilder();
			}
			if (c == quote) {
				quote = 0;
			} else if (quote == 0 && (c == '"' || c == '\'')) {
				quote = c;
			}
			if (c != '"' || quote == '\'') {
				word.append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words.toArray(new String[0]);
	}
}
