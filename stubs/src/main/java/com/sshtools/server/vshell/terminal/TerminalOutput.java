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
