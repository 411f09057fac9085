/* Stand-in for the SSH library's table cell. */
package com.sshtools.server.vshell.terminal;

public class Cell {

	private final String text;

	public Cell(Object value) {
		this.text = value == null ? "" : value.toString();
	}

	@Override
	public String toString() {
		return text;
	}
}
