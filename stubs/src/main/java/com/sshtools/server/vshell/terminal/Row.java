/* Stand-in for the SSH library's table row: a list of cells, strong (bold) or not. */
package com.sshtools.server.vshell.terminal;

import java.util.ArrayList;
import java.util.Arrays;

public class Row extends ArrayList<Cell> {

	private static final long serialVersionUID = 1L;
	private boolean strong;

	public Row(Cell... cells) {
		super(Arrays.asList(cells));
	}

	public void setStrong(boolean strong) {
		this.strong = strong;
	}

	public boolean isStrong() {
		return strong;
	}
}
