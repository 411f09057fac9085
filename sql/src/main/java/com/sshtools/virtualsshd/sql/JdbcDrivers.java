/*
 * Implements sqldrivers, which either lists the JDBC drivers DriverManager knows or registers new
 * ones. With no arguments it prints each driver's class, its major.minor version and an example
 * URL, looked up by class name in a bundled properties resource. With arguments it loads each
 * named class and registers a new instance of it.
 */
package com.sshtools.virtualsshd.sql;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Cell;
import com.sshtools.server.vshell.terminal.Row;
import com.sshtools.server.vshell.terminal.Table;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;

public class JdbcDrivers extends ShellCommand {

	public JdbcDrivers() {
		super("sqldrivers", JdbcConnect.SUBSYSTEM_JDBC, "");
		setDescription("View and manipulate currently available JDBC drivers");
	}

	@Override
	public void run(final CommandLine cli, final VirtualProcess process) throws IOException {

		final String[] args = cli.getArgs();

		Properties exampleURLs = new Properties();
		// The example URLs are loaded on every run, even when the command only registers drivers.
		InputStream in = getClass().getResourceAsStream("/META-INF/driver-example-urls.properties");
		try {
			exampleURLs.load(in);
		} finally {
			in.close();
		}

		if (args.length == 1) {
			Table t = new Table(process.getTerminal());
			t.setMaxCellWidth(80);
			t.setHeader(new Row(new Cell("Class"), new Cell("Version"), new Cell("Example URL")));
			Enumeration<Driver> de = DriverManager.getDrivers();

			while (de.hasMoreElements()) {
				Driver driver = de.nextElement();
				Row row = new Row(new Cell(driver.getClass().getName()), new Cell(driver.getMajorVersion() + "." + driver.getMinorVersion()),
						new Cell(exampleURLs.getProperty(driver.getClass().getName(), "")));
				t.add(row);
			}
			t.render(process.getConsole());
		} else {
			// Each argument from args[1] on is a fully qualified driver class name; the first
			// failure stops the loop, and drivers already registered stay registered.
			for (int i = 1; i < args.length; ++i) {
				try {
					DriverManager.registerDriver((Driver) Class.forName(args[i]).newInstance());
				} catch (Exception e) {
					throw new IOException("Failed to register driver.", e);
				}
			}
		}
	}
}
