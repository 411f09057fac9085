package com.sshtools.virtualsshd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.channel.ChannelSubsystem;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shell, the per-user file system, SFTP, mount, unmount and automatic mounts. */
public class ShellTest {

	static TestDaemon daemon;
	static File data;

	@BeforeClass
	public static void start() throws Exception {
		daemon = new TestDaemon("WelcomeMsg=Welcome to the test");
		data = Files.createTempDirectory("data").toFile();
		Files.writeString(new File(data, "hello.txt").toPath(), "hello");
	}

	@AfterClass
	public static void stop() {
		daemon.stop();
	}

	@Test
	public void shellShowsWelcomeAndReportsUnknownCommands() throws Exception {
		TestDaemon.Shell shell = daemon.shell("alice");
		assertTrue(shell.screen().contains("Welcome to the test"));
		assertTrue(shell.run("nosuch").contains("nosuch: command not found"));
		assertTrue(shell.run("unmount -x /a").contains("Usage: unmount"));
		shell.close();
	}

	@Test
	public void mountNeedsGrantSavesFstabAndMountsAtNextLogin() throws Exception {
		String uri = "file://" + data.getPath();
		TestDaemon.Shell shell = daemon.shell("bob");
		assertTrue(shell.run("mount /data " + uri).contains("You are not allowed to mount that path."));
		assertFalse(shell.run("mount -t").contains("file"));
		shell.run("grant bob mount file://*");
		assertTrue(shell.run("permissions").contains("bob   mount       file://*"));
		assertTrue(shell.run("mount -t").contains("RANDOM_ACCESS_READ"));
		shell.run("mount -p /data " + uri);
		assertTrue(shell.run("mount").contains("/data  " + uri));
		File fstab = new File(daemon.dir, "home/bob/.fstab");
		assertTrue(Files.readString(fstab.toPath()).contains("/data=file\\:///"));
		shell.type("mount fi\t");
		shell.expect("mount file://");
		shell.type("\u0015\r");
		shell.close();

		TestDaemon.Shell again = daemon.shell("bob");
		assertTrue(again.run("mount").contains("/data  " + uri));
		assertTrue(again.run("unmount /nosuch").contains("No mount named /nosuch"));
		assertTrue(again.run("unmount -p /data").contains("You are not allowed to unmount that path."));
		assertTrue(Files.readString(fstab.toPath()).contains("/data="));
		again.run("grant bob unmount file://*");
		// A path relative to the current directory, then a remount of the .fstab entry by path.
		again.run("unmount data");
		assertFalse(again.run("mount").contains("/data"));
		again.run("revoke bob mount file://*");
		assertTrue(again.run("mount /data").contains("You are not allowed to mount that path."));
		again.run("grant bob mount file://*");
		again.run("mount /data");
		assertTrue(again.run("mount").contains("/data  " + uri));
		again.run("unmount -p /data");
		assertFalse(again.run("mount").contains("/data"));
		assertFalse(Files.readString(fstab.toPath()), Files.readString(fstab.toPath()).contains("/data="));
		again.run("revoke bob mount file://*");
		assertFalse(again.run("permissions").contains("bob   mount"));
		again.close();
	}

	@Test
	public void lastSessionOfAConnectionUnmountsTheFstabWhoeverMountedIt() throws Exception {
		File fstab = new File(daemon.dir, "home/alice/.fstab");
		fstab.getParentFile().mkdirs();
		Files.writeString(fstab.toPath(), "/auto=file://" + data.getPath() + "\n");
		ClientSession session = daemon.login("alice", "secret");
		TestDaemon.Shell shell = new TestDaemon.Shell(session);
		assertTrue(shell.run("mount").contains("/auto"));
		// The shell mounted the .fstab; SFTP on the same connection closes last.
		SftpClient sftp = SftpClientFactory.instance().createSftpClient(session);
		shell.type("\u0004");
		Thread.sleep(1000);
		fstab.delete();
		sftp.close();
		assertFalse(new TestDaemon.Shell(session).run("mount").contains("/auto"));
		session.close(false);
	}

	@Test
	public void sftpListsTheHomeAndKeepsTmpInMemory() throws Exception {
		try (SftpClient sftp = SftpClientFactory.instance().createSftpClient(daemon.login("alice", "secret"))) {
			try (java.io.OutputStream out = sftp.write("/notes.txt")) {
				out.write("note".getBytes(StandardCharsets.UTF_8));
			}
			try (java.io.OutputStream out = sftp.write("/tmp/scratch.txt")) {
				out.write("scratch".getBytes(StandardCharsets.UTF_8));
			}
			List<String> names = new ArrayList<String>();
			for (SftpClient.DirEntry e : sftp.readDir("/")) {
				names.add(e.getFilename());
			}
			assertTrue(names.toString(), names.contains("notes.txt") && names.contains("tmp"));
			assertEquals("scratch", new String(sftp.read("/tmp/scratch.txt").readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals("note", Files.readString(new File(daemon.dir, "home/alice/notes.txt").toPath()));
		assertFalse(new File(daemon.dir, "home/alice/tmp").exists());
	}

	@Test
	public void publicKeySubsystemIsServed() throws Exception {
		ChannelSubsystem channel = daemon.login("alice", "secret").createSubsystemChannel("publickey@vandyke.com");
		channel.open().verify(10, TimeUnit.SECONDS);
		channel.waitFor(java.util.EnumSet.of(ClientChannelEvent.CLOSED), 10000);
		assertEquals(Integer.valueOf(0), channel.getExitStatus());
	}
}
