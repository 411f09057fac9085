/*
 * Stand-in for the SSH library's console: prints to the session and reads lines with echo,
 * backspace, an optional mask character and TAB completion. Ctrl+D on an empty line is the end
 * of input (null).
 */
package com.sshtools.server.vshell.terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Console {

	/** Adds the completions of the line's last word to candidates. */
	public interface Completer {
		void complete(String line, String word, List<String> candidates);
	}

	private final InputStream in;
	private final OutputStream out;
	private final TerminalOutput terminal;
	private Completer completer;
	private boolean lastWasCR;

	public Console(InputStream in, OutputStream out, TerminalOutput terminal) {
		this.in = in;
		this.out = out;
		this.terminal = terminal;
	}

	public int getTermwidth() {
		return terminal.getCols();
	}

	public int getTermheight() {
		return terminal.getRows();
	}

	public void setCompleter(Completer completer) {
		this.completer = completer;
	}

	public InputStream getInput() {
		return in;
	}

	public void flushConsole() throws IOException {
		out.flush();
	}

	/**
	 * Reads one key: {text, null} for a character, {null, code} for a cursor key (up -11, down -9,
	 * right -19, left -4), null at the end of input.
	 */
	public Object[] readBinding() throws IOException {
		int b = in.read();
		if (b == -1) {
			return null;
		}
		if (b == 27 && in.read() == '[') {
			switch (in.read()) {
			case 'A':
				return new Object[] { null, (short) -11 };
			case 'B':
				return new Object[] { null, (short) -9 };
			case 'C':
				return new Object[] { null, (short) -19 };
			case 'D':
				return new Object[] { null, (short) -4 };
			default:
				return new Object[] { "\u001b", null };
			}
		}
		return new Object[] { String.valueOf((char) b), null };
	}

	public void printString(String s) throws IOException {
		out.write(s.replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public void printNewline() throws IOException {
		printString("\n");
	}

	public void printStringNewline(String s) throws IOException {
		printString(s + "\n");
	}

	public String readLine(String prompt) throws IOException {
		return readLine(prompt, null);
	}

	public String readLine(String prompt, Character mask) throws IOException {
		printString(prompt);
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			int b = in.read();
			if (b == '\n' && lastWasCR) {
				lastWasCR = false;
				continue;
			}
			lastWasCR = b == '\r';
			if (b == -1 || b == 4 && line.size() == 0) {
				return null;
			} else if (b == '\r' || b == '\n') {
				printNewline();
				return text(line);
			} else if (b == 127 || b == 8) {
				String t = text(line);
				if (!t.isEmpty()) {
					line.reset();
					line.write(t.substring(0, t.length() - 1).getBytes(StandardCharsets.UTF_8));
					printString("\b \b");
				}
			} else if (b == 3) {
				printNewline();
				return "";
			} else if (b == 27) {
				// An escape sequence (arrow keys and the like) is read and ignored.
				if (in.read() == '[') {
					int c;
					while ((c = in.read()) != -1 && (c < 0x40 || c > 0x7e)) {
					}
				}
			} else if (b == '\t' && mask == null && completer != null) {
				complete(prompt, line);
			} else if (b >= 32 || b == '\t') {
				line.write(b);
				if (mask == null) {
					out.write(b);
					out.flush();
				} else if (b < 0x80 || b >= 0xc0) {
					printString(mask.toString());
				}
			}
		}
	}

	private void complete(String prompt, ByteArrayOutputStream line) throws IOException {
		String t = text(line);
		String word = t.substring(t.lastIndexOf(' ') + 1);
		List<String> candidates = new ArrayList<String>();
		completer.complete(t, word, candidates);
		if (candidates.size() == 1) {
			String rest = candidates.get(0).substring(Math.min(word.length(), candidates.get(0).length()));
			line.write(rest.getBytes(StandardCharsets.UTF_8));
			printString(rest);
		} else if (candidates.size() > 1) {
			printNewline();
			printStringNewline(String.join("  ", candidates));
			printString(prompt + t);
		}
	}

	private static String text(ByteArrayOutputStream line) {
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}
}
