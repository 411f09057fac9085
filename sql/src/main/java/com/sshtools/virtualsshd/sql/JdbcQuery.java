/*
 * Implements sqlquery, which runs a query on the session's connection and prints its result set as
 * a table. As in sqlexec, the words after the command name are joined with single spaces into one
 * SQL string.
 */
package com.sshtools.virtualsshd.sql;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.Table;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.cli.CommandLine;

public class JdbcQuery extends ShellCommand {

	public JdbcQuery() {
		super("sqlquery", JdbcConnect.SUBSYSTEM_JDBC, "<selectExpression>");
		setDescription("Execute a query.");
	}

	@Override
	public void run(final CommandLine cli, final VirtualProcess process) throws IOException {
		
		final String[] args = cli.getArgs();
		Console term = process.getConsole();

		Connection conx = (Connection) process.getConnection().getIoSession().getAttribute(JdbcConnect.JDBC_CONNECTION);
		if (conx == null) {
			throw new IllegalStateException("Not connected. Use sqlconnect command.");
		}

		if (args.length > 1) {
			try (Statement s = conx.createStatement()) {
				StringBuffer buf = new StringBuffer();
				for (int i = 1; i < args.length; i++) {
					if (i > 1) {
						buf.append(" ");
					}
					buf.append(args[i]);
				}
				String fullCommand = buf.toString();
				ResultSet resultSet = s.executeQuery(fullCommand);
				// The table reads every row in its constructor, so it is built inside the try
				// block, before closing the Statement also closes its ResultSet.
				Table table = new JdbcResultsTable(process.getTerminal(), resultSet);
				table.render(term);
			} catch (SQLException sqle) {
				throw new IOException(sqle);
			}
		} else {
			throw new IllegalArgumentException("Incorrect number of arguments.");
		}
	}
}
