/*
 * Stand-in for the SSH library's table: a list of rows rendered in columns under an optional
 * header. A cell's text breaks at new lines and at the maximum cell width.
 */
package com.sshtools.server.vshell.terminal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders rows as left-aligned columns, each padded two spaces past its widest line; a cell breaks
 * at new lines and at maxCellWidth, and strong rows are set bold through the terminal when one is
 * given.
 */
public class Table extends ArrayList<Row> {

	private static final long serialVersionUID = 1L;

	private final TerminalOutput terminal;
	private Row header;
	private int maxCellWidth = Integer.MAX_VALUE;

	public Table(TerminalOutput terminal) {
		this.terminal = terminal;
	}

	public void setHeader(Row header) {
		this.header = header;
	}

	public void setMaxCellWidth(int maxCellWidth) {
		this.maxCellWidth = maxCellWidth;
	}

	public void render(Console console) throws IOException {
		List<Row> rows = new ArrayList<Row>();
		if (header != null) {
			rows.add(header);
		}
		rows.addAll(this);
		List<Integer> widths = new ArrayList<Integer>();
		for (Row row : rows) {
			for (int i = 0; i < row.size(); i++) {
				int w = 0;
				for (String l : lines(row.get(i))) {
					w = Math.max(w, l.length());
				}
				if (i == widths.size()) {
					widths.add(w);
				} else {
					widths.set(i, Math.max(widths.get(i), w));
				}
			}
		}
		for (Row row : rows) {
			List<List<String>> cells = new ArrayList<List<String>>();
			int height = 1;
			for (Cell c : row) {
				List<String> l = lines(c);
				cells.add(l);
				height = Math.max(height, l.size());
			}
			for (int line = 0; line < height; line++) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < cells.size(); i++) {
					String t = line < cells.get(i).size() ? cells.get(i).get(line) : "";
					b.append(t);
					if (i < cells.size() - 1) {
						b.append(" ".repeat(widths.get(i) - t.length() + 2));
					}
				}
				if (row.isStrong() && terminal != null) {
					terminal.setBold(true);
					terminal.flush();
				}
				console.printString(b.toString());
				if (row.isStrong() && terminal != null) {
					terminal.resetAttributes();
					terminal.flush();
				}
				console.printNewline();
			}
		}
	}

	private List<String> lines(Cell cell) {
		List<String> lines = new ArrayList<String>();
		for (String l : cell.toString().split("\r?\n", -1)) {
			while (l.length() > maxCellWidth) {
				lines.add(l.substring(0, maxCellWidth));
				l = l.substring(maxCellWidth);
			}
			lines.add(l);
		}
		return lines;
	}
}
