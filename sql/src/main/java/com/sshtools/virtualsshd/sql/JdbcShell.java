/*
 * Implements sqlsh, an interactive SQL prompt built on AbstractShell. run takes the connection
 * that sqlconnect stored in the session, keeps it in a field and passes control to the inherited
 * shell. doSpawn receives the words of an input line and runs them as SQL on that field, so it
 * depends on run having set it first. The first word chooses between a query, an update, or the
 * "show tables" and "show table" printers that are shared with sqltables and sqldescribe.
 */
package com.sshtools.virtualsshd.sql;

import com.sshtools.server.PermissionDeniedException;
import com.sshtools.server.vshell.AbstractShell;
import com.sshtools.server.vshell.UnsupportedCommandException;
import com.sshtools.server.vshell.UsageException;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.Table;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcShell extends AbstractShell {

	public final static Logger log = LoggerFactory.getLogger(JdbcShell.class);
	
	public static final String LOGIN_CONTEXT = "loginContext";

	/**
	 * Set by run from the session attribute; it stays null until run is called.
	 */
	private Connection conx;

	public JdbcShell() {
		super("sqlsh", JdbcConnect.SUBSYSTEM_JDBC, "[<script>]",
				new Option[] { new Option("c", "Execute arguments as a command"), new Option("s", "Process commands from standard input") });
		setDescription("Maverick Sql shell");
		setBuiltIn(false);
	}

	public JdbcShell(String name, String subsystem, String signature, Option... options) {
		super(name, subsystem, signature, options);
	}

	public JdbcShell(String name, String subsystem, String signature) {
		super(name, subsystem, signature);
	}

	public JdbcShell(String name, String subsystem) {
		super(name, subsystem);
	}	

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException, PermissionDeniedException {

		conx = (Connection) process.getConnection().getIoSession().getAttribute(JdbcConnect.JDBC_CONNECTION);

		if (conx == null) {
			throw new IllegalStateException("Not connected. Use sqlconnect command.");
		}
		process.getConsole().printStringNewline("Sql Shell. Press Ctrl+D to exit");
		super.run(cli, process);
	}

	@Override
	protected String getPrompt(VirtualProcess process) {
		return "Sql> ";
	}
	
	/**
	 * args[0] chooses the branch; the SQL text sent is all the words joined with spaces, without
	 * the semicolon that may end it.
	 */
	@Override
	protected int doSpawn(Console term, VirtualProcess process, String[] args, final boolean background)
			throws UnsupportedCommandException, IllegalAccessException, InstantiationException, ParseException, IOException,
			PermissionDeniedException, UsageException {
		// A single word is not run and returns 1, so "select" or "commit" on its own does nothing.
		if (args.length > 1) {
			try (Statement s = conx.createStatement()) {
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < args.length; i++) {
					if (i > 0) {
						buf.append(" ");
					}
					buf.append(args[i]);
				}
				String fullCommand = buf.toString();
				// Only one trailing semicolon is removed: "select * from t;" is sent as "select *
				// from t".
				if (fullCommand.endsWith(";")) {
					fullCommand = fullCommand.substring(0, fullCommand.length() - 1);
				}
	
				// Matching is exact and case-sensitive, so "SELECT ..." and any other first word
				// fall through to the last branch, which also uses executeQuery.
				if (args[0].equals("select")) {
					ResultSet resultSet = s.executeQuery(fullCommand);
					Table table = new JdbcResultsTable(process.getTerminal(), resultSet);
					table.render(term);
				} else if (args[0].equals("show")) {
					if (args.length > 1) {
						if (args[1].equals("tables")) {
							// "show tables" uses the sqltables printer with every flag off, so it
							// shows only rows of type TABLE and hides the remarks columns.
							JdbcTables.printTables(process, term, conx, false, false, false);
						} else if (args[1].equals("table") && args.length > 2) {
							// "show table foo" prints foo's main column attributes; a fourth word
							// "all" shows every attribute, as sqldescribe -a does.
							JdbcTable.printTable(process, term, conx, args[2], args.length > 3 ? args[3].equals("all") : false);
						} else {
							throw new IllegalArgumentException("show command expects argument (tables, table or table all)");
						}
					} else {
						throw new IllegalArgumentException("show command expects argument (tables, table or table all)");
					}
	
				} else if (args[0].equals("update") || args[0].equals("delete") || args[0].equals("insert")) {
					// update, delete and insert go through execute; "No rows updated." is printed
					// when no result set comes back and the update count is 0.
					if (!s.execute(fullCommand) && s.getUpdateCount() == 0) {
						term.printStringNewline("No rows updated.");
					}
				} else {
					ResultSet resultSet = s.executeQuery(fullCommand);
					Table table = new JdbcResultsTable(process.getTerminal(), resultSet);
					table.render(term);
				}
					
			} catch (SQLException sqle) {
				throw new IOException(sqle);
			}
		} else {
			return 1;
		}
		// 0 signals success for every branch that ran without an exception.
		return 0;
	}
}
