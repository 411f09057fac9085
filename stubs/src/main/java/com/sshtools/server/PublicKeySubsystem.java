/*
 * Plain stand-in for the SSH library's publickey subsystem: the subsystem name is served, and the
 * subsystem ends at once without managing any key.
 */
package com.sshtools.server;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

public class PublicKeySubsystem implements Command {

	private ExitCallback exit;

	public void setInputStream(InputStream in) {
	}

	public void setOutputStream(OutputStream out) {
	}

	public void setErrorStream(OutputStream err) {
	}

	public void setExitCallback(ExitCallback exit) {
		this.exit = exit;
	}

	public void start(ChannelSession channel, Environment env) {
		exit.onExit(0);
	}

	public void destroy(ChannelSession channel) {
	}
}
