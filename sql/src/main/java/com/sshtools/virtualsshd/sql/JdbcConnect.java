/*
 * Implements the sqlconnect shell command, which opens a JDBC connection for the current SSH
 * session and stores it as a session attribute. The URL picks a driver through DriverManager,
 * extra name=value words become connection properties, and any required property still missing is
 * read from the console. With -p or -o it prints the driver's property descriptions instead of
 * connecting. The other Sql commands find the connection under the JDBC_CONNECTION key, so this
 * command must run before them.
 */
package com.sshtools.virtualsshd.sql;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Cell;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.Row;
import com.sshtools.server.vshell.terminal.Table;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

public class JdbcConnect extends ShellCommand {

	/**
	 * Session attribute keys shared with sqldisconnect and the other Sql commands: JDBC_CONNECTION
	 * holds the open Connection and JDBC_DRIVER the Driver that made it.
	 */
	public static final String JDBC_DRIVER = "JDBCDriver";
	public static final String JDBC_CONNECTION = "JDBCConnection";
	public static final String SUBSYSTEM_JDBC = "Sql";

	public JdbcConnect() {
		super("sqlconnect", SUBSYSTEM_JDBC, "[<jdbcUrl>]",
				new Option[] { new Option("p", "List what properties are required."), new Option("o", "Show optional properties.") });
		setDescription("Connect to a database");
	}

	@Override
	public void run(final CommandLine cli, final VirtualProcess process) throws IOException {

		final String[] args = cli.getArgs();
		Console term = process.getConsole();

		// A session holds one connection at a time, so an existing attribute must first be cleared
		// by sqldisconnect.
		Connection conx = (Connection) process.getConnection().getIoSession().getAttribute(JDBC_CONNECTION);
		if (conx != null) {
			throw new IllegalStateException("Aleady connected. Use sqldisconnect command.");
		}

		// args[0] is the command name, so the URL is args[1]; a lone command word has no URL.
		if (args.length == 1) {
			throw new IllegalArgumentException("No URL provided");
		}

		try {
			Properties properties = new Properties();

			String url = args[1];
			Driver driver = DriverManager.getDriver(url);
			DriverPropertyInfo[] propertyInfo = driver.getPropertyInfo(url, properties);

			// Words after the URL are split at the first '=', so "a=b=c" gives name "a" and value
			// "b=c"; a repeated name keeps its last value.
			for (int i = 2; i < args.length; i++) {
				String pString = args[i];
				int idx = pString.indexOf('=');
				if (idx == -1) {
					throw new IllegalArgumentException("Properties must be in the format <name>=<value>");
				}
				String pVal = pString.substring(idx + 1);
				String pName = pString.substring(0, idx);
				properties.put(pName, pVal);
			}

			if (cli.hasOption('p') || cli.hasOption('o')) {
				Table t = new Table(process.getTerminal());
				t.setMaxCellWidth(20);
				Row header = new Row(new Cell("Name"), new Cell("Description"), new Cell("Required"), new Cell("Value"), new Cell("Choices"));
				header.setStrong(true);
				t.setHeader(header);
				for (DriverPropertyInfo pInfo : propertyInfo) {
					// This is the same as required || -o: -p lists only the required properties,
					// and -o lists all of them.
					if (pInfo.required || (!pInfo.required && cli.hasOption('o'))) {
						Row row = new Row(new Cell(pInfo.name), new Cell(pInfo.description), new Cell(pInfo.required ? "Yes" : "No"),
								new Cell(pInfo.value), new Cell(formatChoices(pInfo.choices)));
						t.add(row);
					}
				}
				t.render(term);
			} else {
				for (DriverPropertyInfo pInfo : propertyInfo) {
					// Prompts only for required properties that were not given on the command line
					// and have no non-empty driver default. Names that contain "password" in any
					// case, such as "dbPassword", are echoed as '*'.
					if (pInfo.required && !properties.containsKey(pInfo.name) && (pInfo.value == null || pInfo.value.equals(""))) {
						Character mask = pInfo.name.toLowerCase().indexOf("password") != -1 ? Character.valueOf('*') : null;
						String val = term.readLine(pInfo.name + ":", mask);
						properties.setProperty(pInfo.name, val);
					}
				}
				// Both attributes are set only after connect succeeds, so a failed connect leaves
				// the session unconnected.
				Connection connection = driver.connect(url, properties);
				process.getConnection().getIoSession().setAttribute(JDBC_CONNECTION, connection);
				process.getConnection().getIoSession().setAttribute(JDBC_DRIVER, driver);
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	private static String formatChoices(String[] choices) {
		StringBuilder bui = new StringBuilder();
		if (choices != null) {
			for (String s : choices) {
				if (bui.length() > 0) {
					bui.append(",");
				}
				bui.append(s);
			}
		}
		return bui.toString();
	}
}
