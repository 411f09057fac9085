/* Stand-in for the SSH library's shell process: what a running command may reach. */
package com.sshtools.server.vshell;

import com.maverick.sshd.shell.VirtualShell;
import com.sshtools.common.Connection;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.sftp.AbstractFile;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.TerminalOutput;

import org.apache.sshd.server.channel.ChannelSession;

public class VirtualProcess {

	private final Connection<SshServerContext> connection;
	private final Console console;
	private final TerminalOutput terminal;
	private final AbstractFile currentDirectory;
	private final VirtualShell session;
	private final ChannelSession sessionChannel;

	public VirtualProcess(Connection<SshServerContext> connection, Console console, TerminalOutput terminal,
			AbstractFile currentDirectory, VirtualShell session, ChannelSession sessionChannel) {
		this.connection = connection;
		this.console = console;
		this.terminal = terminal;
		this.currentDirectory = currentDirectory;
		this.session = session;
		this.sessionChannel = sessionChannel;
	}

	public Connection<SshServerContext> getConnection() {
		return connection;
	}

	public SshServerContext getContext() {
		return connection.getContext();
	}

	public Console getConsole() {
		return console;
	}

	public TerminalOutput getTerminal() {
		return terminal;
	}

	public AbstractFile getCurrentDirectory() {
		return currentDirectory;
	}

	public VirtualShell getSession() {
		return session;
	}

	public ChannelSession getSessionChannel() {
		return sessionChannel;
	}
}
