/*
 * Implements sqlexec, which runs one SQL statement on the connection that sqlconnect stored in the
 * session and reports when no rows changed. The statement text is every word after the command
 * name joined with single spaces. A new Statement is created and closed on each run.
 */
package com.sshtools.virtualsshd.sql;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Console;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.cli.CommandLine;

public class JdbcExec extends ShellCommand {

	public JdbcExec() {
		super("sqlexec", JdbcConnect.SUBSYSTEM_JDBC, "<updateaExpression>");
		setDescription("Execute a SQL update.");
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
				// Starts at 1 to skip the command name: {"sqlexec","DELETE","FROM","t"} gives
				// "DELETE FROM t".
				for (int i = 1; i < args.length; i++) {
					if (i > 1) {
						buf.append(" ");
					}
					buf.append(args[i]);
				}
				String fullCommand = buf.toString();
				// execute returns false for an update count or no result; the message is printed
				// when that count is 0. A statement that returns a result set prints nothing.
				if (!s.execute(fullCommand) && s.getUpdateCount() == 0) {
					term.printStringNewline("No rows updated.");
				}
			} catch (SQLException sqle) {
				throw new IOException(sqle);
			}
		} else {
			// Reached when no words follow the command name.
			throw new IllegalArgumentException("Incorrect number of arguments.");
		}
	}
}
