package com.sshtools.virtualsshd.linux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

import c.CLibrary;
import com.sshtools.virtualsshd.TestDaemon;
import com.sun.jna.Memory;
import com.sun.jna.NativeLong;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** bash and tty through the server's shell, and the rules they rest on. */
public class LinuxToolsTest {

	/** A console number this machine does not use: its screen is a stand-in file. */
	static final int CONSOLE = 99;
	static TestDaemon daemon;

	@BeforeClass
	public static void start() throws Exception {
		daemon = new TestDaemon("AuthenticationProvider=" + PAMAuthenticationProvider.class.getName());
	}

	@AfterClass
	public static void stop() {
		daemon.stop();
	}

	@Test
	public void bashRunsTheHostsBashUntilExit() throws Exception {
		TestDaemon.Shell shell = daemon.shell("alice");
		shell.type("bash\r");
		shell.type("echo $((6*7))\n");
		shell.expect("42");
		shell.type("echo $((6*8)) >&2\n");
		shell.expect("48");
		shell.type("exit\n");
		shell.expect("logout");
		shell.expect("# ");
		assertTrue(shell.run("mount").contains("Mount Point"));
		shell.close();
	}

	@Test
	public void ttyMirrorsTheConsoleScreenUntilCommandModeQuit() throws Exception {
		File vcsa = new File("/dev/vcsa" + CONSOLE), tty = new File("/dev/tty" + CONSOLE);
		assumeFalse("console " + CONSOLE + " is in use here", vcsa.exists() || tty.exists());
		// The vcsa layout: rows, columns, cursor x and y, then a character and an attribute byte
		// (background in the high half, foreground in the low half) for each cell.
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		screen.write(new byte[] { 2, 80, 0, 1 });
		for (String line : new String[] { "Hello console", "second line" }) {
			for (char c : String.format("%-80s", line).toCharArray()) {
				screen.write(c);
				screen.write(0x1e);
			}
		}
		try {
			Files.write(vcsa.toPath(), screen.toByteArray());
			tty.createNewFile();
			TestDaemon.Shell shell = daemon.shell("alice");
			assertTrue(shell.run("tty x").contains("Invalid tty number x."));
			shell.type("tty " + CONSOLE + "\r");
			// yellow (bright 14: bold, blue code 33) on blue (1: code 34, as background 44)
			shell.expect("\u001b[1m\u001b[33m\u001b[22m\u001b[44mHello console");
			shell.expect("second line");
			shell.type("\u001d");
			shell.expect("<< Command Mode");
			shell.type("q");
			shell.expect("# ");
			shell.close();
		} finally {
			vcsa.delete();
			tty.delete();
		}
	}

	/** A key typed into tty reaches the terminal: injected into a pseudo-terminal, whose echo its master reads. */
	@Test
	public void ttyInjectsATypedKeyIntoTheTerminal() throws Exception {
		try (RandomAccessFile master = new RandomAccessFile("/dev/ptmx", "rw")) {
			int fd = TTY.getFD(master.getFD());
			int[] number = new int[1];
			assertEquals(0, CLibrary.INSTANCE.ioctl(fd, 0x40045431 /* TIOCSPTLCK: unlock */, new int[] { 0 }));
			assertEquals(0, CLibrary.INSTANCE.ioctl(fd, 0x80045430 /* TIOCGPTN: its number */, number));
			try (FileOutputStream slave = new FileOutputStream("/dev/pts/" + number[0])) {
				assertEquals(0, new TTY().injectKey(slave, 'k'));
				assertEquals('k', master.read());
			}
		}
	}

	/** .ci/run creates the Unix user vsshdpam with this password; jpam's native library is stubs/target/native. */
	@Test
	public void pamLogsInAUnixUserWithTheirOwnPassword() throws Exception {
		assumeTrue("no Unix user vsshdpam here", Files.readString(new File("/etc/passwd").toPath()).contains("\nvsshdpam:"));
		assertTrue(daemon.login("vsshdpam", "pam-Secret1").isAuthenticated());
		try {
			daemon.login("vsshdpam", "wrong");
			fail();
		} catch (java.io.IOException e) {
			// refused
		}
	}

	@Test
	public void unixPrincipalsAreCommittedAndRemovedAgain() throws Exception {
		Subject subject = new Subject();
		UnixPrincipalLoginModule module = new UnixPrincipalLoginModule();
		module.initialize(subject, callbacks -> ((NameCallback) callbacks[0]).setName("root"), new HashMap<String, Object>(),
				new HashMap<String, Object>());
		assertTrue(module.login());
		assertTrue(module.commit());
		assertTrue(subject.getPrincipals().contains(new UnixUser("root:x:0:0::/root:/bin/sh")));
		module.logout();
		assertTrue(subject.getPrincipals().isEmpty());
		assertTrue(module.login());
		module.abort();
		assertTrue(subject.getPrincipals().isEmpty());
	}

	@Test
	public void utimensatSetsBothFileTimes() throws Exception {
		File file = File.createTempFile("times", null);
		Memory times = new Memory(4 * NativeLong.SIZE);
		times.clear();
		times.setNativeLong(0, new NativeLong(1000000));
		times.setNativeLong(2 * NativeLong.SIZE, new NativeLong(2000000));
		assertEquals(0, CLibrary.INSTANCE.utimensat(-100, file.getPath(), new CLibrary.timespec(times), 0));
		assertEquals(2000000000L, file.lastModified());
		file.delete();
	}

	@Test
	public void passwdAndGroupLinesParse() {
		UnixUser user = new UnixUser("alice:x:1001:100:Alice A:/home/alice:/bin/bash");
		assertEquals("alice", user.getName());
		assertEquals(1001, user.getUid());
		assertEquals(100, user.getGid());
		assertEquals("/home/alice", user.getHome());
		assertEquals("/bin/bash", user.getShell());
		UnixGroup group = new UnixGroup("staff:x:50:alice,bob");
		assertEquals(50, group.getGid());
		assertArrayEquals(new String[] { "alice", "bob" }, group.getMembers());
		assertTrue(group.containsMember("bob"));
		assertFalse(new UnixGroup("empty:x:51:").containsMember(""));
	}

	@Test
	public void consoleColoursTranslateToAnsi() {
		// vcsa colours are BGR ordered, ANSI ones RGB: 1 (blue) is 34, 4 (red) is 31, bright 12 is 31 too.
		assertEquals(34, TTY.translateColor(1));
		assertEquals(31, TTY.translateColor(4));
		assertEquals(31, TTY.translateColor(12));
		assertEquals(37, TTY.translateColor(7));
		assertTrue(TTY.isBright(9));
		assertFalse(TTY.isBright(7));
	}
}
