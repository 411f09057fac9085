/* Stand-in for the SSH library's terminal output: ANSI sequences written to the session's output. */
package com.sshtools.server.vshell.terminal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class TerminalOutput {

	private final OutputStream out;
	private final String term;
	private int cols;
	private int rows;

	public TerminalOutput(OutputStream out, String term, int cols, int rows) {
		this.out = out;
		this.term = term;
		this.cols = cols;
		this.rows = rows;
	}

	public OutputStream getAttachedOutputStream() {
		return out;
	}

	public String getTerm() {
		return term;
	}

	public int getCols() {
		return cols;
	}

	public int getRows() {
		return rows;
	}

	public void setSize(int cols, int rows) {
		this.cols = cols;
		this.rows = rows;
	}

	public int getColumns() {
		return cols;
	}

	public void eraseScreen() throws IOException {
		write("\u001b[2J\u001b[H");
	}

	/** Moves the cursor to a row and column, both counted from 1. */
	public void setCursor(int row, int col) throws IOException {
		write("\u001b[" + row + ";" + col + "H");
	}

	/** An ANSI foreground colour code, 30 to 37. */
	public void setForegroundColor(int color) throws IOException {
		write("\u001b[" + color + "m");
	}

	/** Takes the foreground code of a colour (30 to 37) and sets it as background. */
	public void setBackgroundColor(int color) throws IOException {
		write("\u001b[" + (color + 10) + "m");
	}

	/** Switches to the line drawing character set. */
	public void enableGraphics() throws IOException {
		write("\u001b(0");
	}

	public void disableGraphics() throws IOException {
		write("\u001b(B");
	}

	public Terminal getTerminal() {
		return new Terminal();
	}

	/** The terminal type's special sequences: box drawing characters 8000 to 8014 in the line drawing set. */
	public static class Terminal {

		private static final String BOX = "lq?kt??um??j??x";

		public byte[] getSpecialSequence(int code) {
			return new byte[] { (byte) BOX.charAt(code - 8000) };
		}
	}

	public void setBold(boolean bold) throws IOException {
		write(bold ? "\u001b[1m" : "\u001b[22m");
	}

	public void resetAttributes() throws IOException {
		write("\u001b[0m");
	}

	public void flush() throws IOException {
		out.flush();
	}

	private void write(String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.UTF_8));
	}
}
