/*
 * Implements sqldescribe, which lists the columns of one table from the connection's database
 * metadata. printTable is static so that sqlsh's "show table" can reuse it. It feeds the
 * getColumns result set into a JdbcResultsTable whose column filter keeps five attributes unless
 * all are requested.
 */
package com.sshtools.virtualsshd.sql;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.Table;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class JdbcTable extends ShellCommand {

	public JdbcTable() {
		super("sqldescribe", JdbcConnect.SUBSYSTEM_JDBC, "<tableName>", new Option[] { new Option("a", "Show all attributes") });
		setDescription("Display information about a table.");
	}

	@Override
	public void run(final CommandLine cli, final VirtualProcess process) throws IOException {

		final String[] args = cli.getArgs();
		Console term = process.getConsole();

		Connection conx = (Connection) process.getConnection().getIoSession().getAttribute(JdbcConnect.JDBC_CONNECTION);
		if (conx == null) {
			throw new IllegalStateException("Not connected. Use sqlconnect command.");
		}

		// Exactly one word, the table name, must follow the command name.
		if (args.length == 2) {
			final String tableName = args[1];
			final boolean showAllAttributes = cli.hasOption('a');
			printTable(process, term, conx, tableName, showAllAttributes);
		} else {
			throw new IllegalArgumentException("Incorrect number of arguments.");
		}
	}

	public static void printTable(final VirtualProcess process, Console term, Connection conx, final String tableName, final boolean showAllAttributes) throws IOException {
		// Catalog and schema are left unrestricted, and the name is passed as a table name
		// pattern, so a pattern character such as '%' can match several tables, each adding its
		// columns.
		try (ResultSet columns = conx.getMetaData().getColumns(null, null, tableName, null)) {
			Table table = new JdbcResultsTable(process.getTerminal(), columns) {
	
				private static final long serialVersionUID = 1L;
	
				@Override
				protected boolean include(int column, ResultSetMetaData meta) throws SQLException {
					// Without -a only COLUMN_NAME, DATA_TYPE, COLUMN_SIZE, IS_NULLABLE and
					// IS_AUTOINCREMENT are kept; column is the one-based index that
					// JdbcResultsTable passes in.
					if (!showAllAttributes)
						return meta.getColumnName(column).equals("COLUMN_NAME") || meta.getColumnName(column).equals("DATA_TYPE")
								|| meta.getColumnName(column).equals("COLUMN_SIZE") || meta.getColumnName(column).equals("IS_NULLABLE")
								|| meta.getColumnName(column).equals("IS_AUTOINCREMENT");
					return super.include(column, meta);
				}
			};
			table.render(term);
		} catch (SQLException sqle) {
			throw new IOException(sqle);
		}
	}

}
