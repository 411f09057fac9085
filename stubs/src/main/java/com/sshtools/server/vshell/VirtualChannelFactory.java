/*
 * Stand-in for the SSH library's channel factory of the virtual shell: creates the session channel
 * (shell and subsystems), the local forwarding channel and the extra channel types added by name.
 */
package com.sshtools.server.vshell;

import com.sshtools.server.ServerChannel;
import com.sshtools.server.sftp.VirtualSftp;
import com.sshtools.server.tunnel.ForwardingChannel;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

public class VirtualChannelFactory {

	private final ShellCommandFactory commandFactory;
	private final VirtualProcessFactory processFactory;
	private final Map<String, Class<? extends ServerChannel>> channels = new TreeMap<String, Class<? extends ServerChannel>>();
	protected final Subsystems subsystems = new Subsystems();

	public VirtualChannelFactory(ShellCommandFactory commandFactory, VirtualProcessFactory processFactory) {
		this.commandFactory = commandFactory;
		this.processFactory = processFactory;
	}

	public void add(String type, Class<? extends ServerChannel> clazz) {
		channels.put(type, clazz);
	}

	public ShellCommandFactory getCommandFactory() {
		return commandFactory;
	}

	public VirtualProcessFactory getProcessFactory() {
		return processFactory;
	}

	public Set<String> getChannelTypes() {
		return channels.keySet();
	}

	public Channel createChannel(String type) throws Exception {
		if ("session".equals(type)) {
			return new SessionChannel();
		} else if ("direct-tcpip".equals(type)) {
			return new ForwardingChannel();
		}
		return channels.get(type).getDeclaredConstructor().newInstance();
	}

	/** The subsystem names served besides sftp, and their commands. */
	public static class Subsystems {

		private final Map<String, Class<? extends Command>> classes = new TreeMap<String, Class<? extends Command>>();

		public void add(String name, Class<? extends Command> clazz) {
			classes.put(name, clazz);
		}
	}

	class SessionChannel extends ChannelSession {

		@Override
		protected org.apache.sshd.common.channel.RequestHandler.Result handleSubsystemParsed(String request, String subsystem)
				throws java.io.IOException {
			try {
				if ("sftp".equals(subsystem)) {
					commandInstance = VirtualSftp.FACTORY.createSubsystem(this);
				} else if (subsystems.classes.containsKey(subsystem)) {
					commandInstance = subsystems.classes.get(subsystem).getDeclaredConstructor().newInstance();
				} else {
					return org.apache.sshd.common.channel.RequestHandler.Result.ReplyFailure;
				}
			} catch (ReflectiveOperationException e) {
				throw new java.io.IOException(e);
			}
			return prepareChannelCommand(request, commandInstance);
		}
	}
}
