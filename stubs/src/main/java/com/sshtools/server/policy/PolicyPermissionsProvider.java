/*
 * Stand-in for the SSH library's policy provider: the grants live in the file virtualsshd.policy
 * in the configuration directory, one "user permission target" line each. A user of * means every
 * user; a target ending in * matches every target that starts with what comes before it.
 */
package com.sshtools.server.policy;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PolicyPermissionsProvider {

	private static File file;

	public static boolean isInstalled() {
		return file != null;
	}

	public static void installProvider(String configurationDirectoryUrl) throws IOException {
		file = new File(new File(URI.create(configurationDirectoryUrl)), "virtualsshd.policy");
		if (!file.exists()) {
			file.createNewFile();
		}
	}

	/** Each grant as {user, permission, target}. */
	public static synchronized List<String[]> getGrants() throws IOException {
		List<String[]> grants = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file.toPath())) {
			String[] g = line.trim().split("\\s+", 3);
			if (g.length == 3) {
				grants.add(g);
			}
		}
		return grants;
	}

	public static synchronized void setGrants(List<String[]> grants) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String[] g : grants) {
			lines.add(String.join(" ", g));
		}
		Files.write(file.toPath(), lines);
	}

	public static boolean isGranted(String user, String permission, String target) throws IOException {
		for (String[] g : getGrants()) {
			if ((g[0].equals("*") || g[0].equals(user)) && g[1].equals(permission)
					&& (g[2].equals(target) || g[2].endsWith("*") && target.startsWith(g[2].substring(0, g[2].length() - 1)))) {
				return true;
			}
		}
		return false;
	}
}
