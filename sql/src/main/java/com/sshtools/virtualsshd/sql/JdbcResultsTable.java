/*
 * Turns a JDBC ResultSet into a terminal Table with one header row of column labels and one row of
 * string values for each result row kept. Subclasses narrow the output by overriding the two
 * include hooks: one filters rows and the other filters columns.
 */
package com.sshtools.virtualsshd.sql;

import com.sshtools.server.vshell.terminal.Cell;
import com.sshtools.server.vshell.terminal.Row;
import com.sshtools.server.vshell.terminal.Table;
import com.sshtools.server.vshell.terminal.TerminalOutput;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class JdbcResultsTable extends Table {

	private static final long serialVersionUID = 1L;

	public JdbcResultsTable(TerminalOutput io, ResultSet resultSet) throws SQLException {
		super(io);

		// Zero-based indexes of the columns that pass the column filter; JDBC columns are
		// one-based, hence the i + 1 below.
		List<Integer> include = new ArrayList<Integer>();

		while (resultSet.next()) {

			if (include(resultSet)) {

				Row row = new Row(new Cell[0]);
				ResultSetMetaData rsMeta = resultSet.getMetaData();

				// The header and the column choice are made once, on the first row kept; if no row
				// is kept, the table gets no header.
				if (size() == 0) {
					Row headerRow = new Row(new Cell[0]);
					for (int i = 0; i < rsMeta.getColumnCount(); i++) {
						if (include(i + 1, rsMeta)) {
							include.add(i);
							headerRow.add(new Cell(rsMeta.getColumnLabel(i + 1)));
						}
					}
					setHeader(headerRow);
				}

				for (int i = 0; i < rsMeta.getColumnCount(); i++) {
					if (include.contains(i)) {
						// getString turns each value into text; an SQL NULL arrives as null.
						row.add(new Cell(resultSet.getString(i + 1)));
					}
				}
				add(row);
			}
		}
	}

	protected boolean include(ResultSet rs) throws SQLException {
		return true;
	}
	
	protected boolean include(int column, ResultSetMetaData meta) throws SQLException {
		return true;
	}
}
