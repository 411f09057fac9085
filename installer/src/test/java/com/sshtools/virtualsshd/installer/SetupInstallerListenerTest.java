package com.sshtools.virtualsshd.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.izforge.izpack.compiler.Compiler;

/**
 * Builds an IzPack installer from src/main/izpack with this module's listener, installs it
 * automatically into a temporary folder and checks what the listener did there.
 */
public class SetupInstallerListenerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installCreatesFoldersAndPointsWrapperAtThisJvm() throws Exception {
		File work = tmp.newFolder("work");
		copy(new File("src/main/izpack").toPath(), work.toPath());
		jar(new File("target/classes").toPath(), new File(work, "virtualsshd-installer.jar"));
		// IzPack finds its home from the compiler jar's name when it is standalone-compiler.jar.
		File compiler = new File(work, "standalone-compiler.jar");
		Files.copy(new File(Compiler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath(), compiler.toPath());
		File installer = new File(work, "installer.jar");
		run(work, "-cp", compiler.getPath(), Compiler.class.getName(), "install.xml", "-b", ".", "-o", installer.getAbsolutePath());

		File target = new File(tmp.getRoot(), "installed");
		File auto = new File(work, "auto.xml");
		Files.writeString(auto.toPath(), "<AutomatedInstallation langpack=\"eng\">"
				+ "<com.izforge.izpack.panels.TargetPanel><installpath>" + target + "</installpath></com.izforge.izpack.panels.TargetPanel>"
				+ "<com.izforge.izpack.panels.InstallPanel/></AutomatedInstallation>");
		run(work, "-jar", installer.getPath(), "-direct", "-mediadir", work.getPath(), auto.getPath());

		assertTrue(new File(target, "tmp").isDirectory());
		assertTrue(new File(target, "logs").isDirectory());
		List<String> conf = Files.readAllLines(new File(target, "etc/wrapper.conf").toPath());
		assertEquals("wrapper.java.command=" + System.getProperty("java.home") + "/bin/java", conf.get(0));
		assertEquals("wrapper.app.parameter.1=com.sshtools.virtualsshd.VirtualSSHD", conf.get(3));
	}

	private static void run(File dir, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
		assertEquals(Files.readString(new File(dir, "out.log").toPath()), 0, p.waitFor());
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void jar(Path classes, File jar) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> s = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new JarEntry(classes.relativize(p).toString()));
				Files.copy(p, out);
			}
		}
	}
}
