/*
 * Implements sqltables, which lists the tables in the current database from the connection's
 * metadata. printTables is static so that sqlsh's "show tables" can reuse it. It hands the
 * getTables result set to a JdbcResultsTable with two overridden hooks. One hides the REMARKS and
 * SQL columns unless -r is given, and the other keeps rows whose type is not TABLE only with -s or
 * -a.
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

public class JdbcTables extends ShellCommand {

	public JdbcTables() {
		super("sqltables", JdbcConnect.SUBSYSTEM_JDBC, "", new Option[] { new Option("s", "Show system tables."), new Option("a", "Show all tables."), new Option("r", "Show remarks and SQL columns") });
		setDescription("Display all the tables contained in the current database.");
	}

	@Override
	public void run(final CommandLine cli, final VirtualProcess process) throws IOException {

		final String[] args = cli.getArgs();
		Console term = process.getConsole();

		Connection conx = (Connection) process.getConnection().getIoSession().getAttribute(JdbcConnect.JDBC_CONNECTION);
		if (conx == null) {
			throw new IllegalStateException("Not connected. Use sqlconnect command.");
		}

		// No words may follow the command name; all choices come through the options.
		if (args.length == 1) {
			printTables(process, term, conx, cli.hasOption('r'), cli.hasOption('s'), cli.hasOption('a'));
		}
		 else { 
			throw new IllegalArgumentException("Incorrect number of arguments.");
		 }
	 }
	 
	 public static void printTables(VirtualProcess process,  Console term, Connection conx, final boolean showRemarks, final boolean showSystem, final boolean showAll) throws IOException {
		// All-null arguments leave catalog, schema, name and type unrestricted, so every object
		// the driver reports comes back and is filtered by the hooks below.
		try (ResultSet tables = conx.getMetaData().getTables(null, null, null, null)) {
			Table table = new JdbcResultsTable(process.getTerminal(), tables) {
	
				private static final long serialVersionUID = 1L;
	
				@Override
				protected boolean include(int column, ResultSetMetaData meta) throws SQLException {
					// Matched by exact column name, so a driver that reports these columns under
					// other names always shows them.
					if (meta.getColumnName(column).equals("REMARKS") || meta.getColumnName(column).equals("SQL")) {
						return showRemarks;
					}
					return super.include(column, meta);
				}
	
				@Override
				protected boolean include(ResultSet rs) throws SQLException {
					// Only the exact TABLE_TYPE "TABLE" is always shown; other types such as
					// "VIEW" need -s or -a, and the two flags act the same here.
					if (rs.getString("TABLE_TYPE").equals("TABLE")) {
						return super.include(rs);
					}
					return showSystem || showAll;
				}
			};
			table.render(term);
		} catch (SQLException sqle) {
			throw new IOException(sqle);
		 }
	}
}
