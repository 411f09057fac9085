/* Stand-in for the SSH library's default process factory. */
package com.sshtools.server.vshell;

import com.maverick.sshd.shell.VirtualShell;
import com.sshtools.common.Connection;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.sftp.AbstractFile;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.TerminalOutput;

import org.apache.sshd.server.channel.ChannelSession;

public class DefaultVirtualProcessFactory implements VirtualProcessFactory {

	public VirtualProcess createProcess(Connection<SshServerContext> connection, Console console, TerminalOutput terminal,
			AbstractFile currentDirectory, VirtualShell session, ChannelSession channel) {
		return new VirtualProcess(connection, console, terminal, currentDirectory, session, channel);
	}
}
