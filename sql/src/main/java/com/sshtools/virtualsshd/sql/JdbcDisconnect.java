/*
 * Implements sqldisconnect, which closes the session's JDBC connection and clears both attributes
 * that sqlconnect set, so a new sqlconnect can run.
 */
package com.sshtools.virtualsshd.sql;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.cli.CommandLine;

public class JdbcDisconnect extends ShellCommand {

	public static final String SUBSYSTEM_JDBC = "Sql";

	public JdbcDisconnect() {
		super("sqldisconnect", SUBSYSTEM_JDBC);
		setDescription("Disconnect the current database connection.");
	}

	public void run(final CommandLine cli, final VirtualProcess process) throws IOException {

		Connection conx = (Connection) process.getConnection().getIoSession().getAttribute(JdbcConnect.JDBC_CONNECTION);
		if (conx == null) {
			throw new IllegalStateException("Not connected.");
		}

		try {
			conx.close();
			// The attributes are cleared only after close succeeds; if close throws, they stay set
			// and the session still counts as connected.
			process.getConnection().getIoSession().setAttribute(JdbcConnect.JDBC_CONNECTION, null);
			process.getConnection().getIoSession().setAttribute(JdbcConnect.JDBC_DRIVER, null);
		} catch (SQLException sqle) {
			throw new IOException(sqle);
		}
	}

}
