/* Stand-in for the SSH library's command factory: command names and their classes. */
package com.sshtools.server.vshell;

import java.util.Map;
import java.util.TreeMap;

public class ShellCommandFactory {

	private final Map<String, Class<? extends ShellCommand>> commands = new TreeMap<String, Class<? extends ShellCommand>>();

	public void installCommand(String name, Class<? extends ShellCommand> clazz) {
		commands.put(name, clazz);
	}

	public void installCommand(Class<? extends ShellCommand> clazz) throws Exception {
		installCommand(clazz.getDeclaredConstructor().newInstance().getCommandName(), clazz);
	}

	/** A new instance of the named command, or null for an unknown name. */
	public ShellCommand createCommand(String name) throws Exception {
		Class<? extends ShellCommand> clazz = commands.get(name);
		return clazz == null ? null : clazz.getDeclaredConstructor().newInstance();
	}
}
