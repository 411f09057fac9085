package com.sshtools.virtualsshd.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.virtualsshd.TestDaemon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sql commands and sqlsh through the server's shell, and the rules of JdbcResultsTable and JdbcConnect. */
public class SqlCommandsTest {

	static TestDaemon daemon;

	@BeforeClass
	public static void start() throws Exception {
		daemon = new TestDaemon();
	}

	@AfterClass
	public static void stop() {
		daemon.stop();
	}

	@Test
	public void driversListAndRegister() throws Exception {
		TestDaemon.Shell shell = daemon.shell("alice");
		assertTrue(shell.run("sqldrivers").contains("org.h2.Driver  1.4      jdbc:h2:mem:test"));
		assertFalse(shell.run("sqldrivers org.h2.Driver").contains("Failed"));
		assertTrue(shell.run("sqldrivers no.such.Driver").contains("Failed to register driver."));
		shell.close();
	}

	@Test
	public void connectExecQueryTablesDescribeShellDisconnect() throws Exception {
		TestDaemon.Shell shell = daemon.shell("bob");
		assertTrue(shell.run("sqlquery select 1").contains("Not connected. Use sqlconnect command."));
		assertTrue(shell.run("sqlconnect").contains("No URL provided"));
		assertTrue(shell.run("sqlconnect -o jdbc:h2:mem:t").contains("Name"));
		shell.run("sqlconnect jdbc:h2:mem:t");
		assertTrue(shell.run("sqlconnect jdbc:h2:mem:t").contains("Aleady connected. Use sqldisconnect command."));
		assertTrue(shell.run("sqlexec create table person (id int primary key, name varchar(20))").contains("No rows updated."));
		assertFalse(shell.run("sqlexec insert into person values (1, 'Ann')").contains("No rows updated."));
		shell.run("sqlexec insert into person values (2, 'Bob')");
		String people = shell.run("sqlquery select * from person order by id");
		assertTrue(people, people.contains("ID  NAME\r\n1   Ann\r\n2   Bob"));
		String tables = shell.run("sqltables");
		assertTrue(tables.contains("PERSON") && !tables.contains("INFORMATION_SCHEMA") && !tables.contains("SQL"));
		assertTrue(shell.run("sqltables -s").contains("INFORMATION_SCHEMA"));
		assertTrue(shell.run("sqltables -a").contains("INFORMATION_SCHEMA"));
		assertTrue(shell.run("sqltables -r").contains("CREATE MEMORY TABLE"));
		String columns = shell.run("sqldescribe PERSON");
		assertTrue(columns.contains("COLUMN_NAME") && columns.contains("NAME") && !columns.contains("TABLE_SCHEM"));
		assertTrue(shell.run("sqldescribe -a PERSON").contains("TABLE_SCHEM"));

		shell.type("sqlsh\r");
		shell.expect("Sql> ");
		shell.type("select name from person where id=2;\r");
		assertTrue(shell.expect("Sql> ").contains("Bob"));
		shell.type("select name from person where id=1\r");
		assertTrue(shell.expect("Sql> ").contains("Ann"));
		shell.type("update person set name='Cy' where id=2;\r");
		assertFalse(shell.expect("Sql> ").contains("No rows updated."));
		shell.type("show tables\r");
		assertTrue(shell.expect("Sql> ").contains("PERSON"));
		shell.type("show table PERSON all\r");
		assertTrue(shell.expect("Sql> ").contains("ORDINAL_POSITION"));
		shell.type("\u0004");
		shell.expect("\r\n# ");
		assertTrue(shell.run("sqlsh -c select name from person where id=2;").contains("Cy"));

		shell.run("sqldisconnect");
		assertTrue(shell.run("sqlquery select 1").contains("Not connected. Use sqlconnect command."));
		shell.close();
	}

	@Test
	public void connectPropertiesSplitAtTheFirstEquals() throws Exception {
		TestDaemon.Shell shell = daemon.shell("alice");
		String url = "jdbc:h2:mem:p;DB_CLOSE_DELAY=-1";
		assertTrue(shell.run("sqlconnect " + url + " user").contains("Properties must be in the format <name>=<value>"));
		shell.run("sqlconnect " + url + " user=sa password=a=b");
		shell.run("sqldisconnect");
		assertTrue(shell.run("sqlconnect " + url + " user=sa password=a").contains("Wrong user name or password"));
		assertFalse(shell.run("sqlconnect " + url + " user=sa password=a=b").contains("Wrong"));
		shell.close();
	}

	@Test
	public void resultsTableTakesHeaderFromTheIncludedColumns() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:r")) {
			c.createStatement().execute("create table t (a int, b int, c int)");
			c.createStatement().execute("insert into t values (1, 2, 3)");
			JdbcResultsTable table = new JdbcResultsTable(null, c.createStatement().executeQuery("select * from t")) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean include(int column, ResultSetMetaData meta) throws SQLException {
					return !meta.getColumnName(column).equals("B");
				}
			};
			assertEquals("A  C\r\n1  3\r\n", render(table));
			assertEquals("", render(new JdbcResultsTable(null, c.createStatement().executeQuery("select * from t where a = 0"))));
		}
	}

	private static String render(JdbcResultsTable table) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		table.render(new Console(new ByteArrayInputStream(new byte[0]), out, null));
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
