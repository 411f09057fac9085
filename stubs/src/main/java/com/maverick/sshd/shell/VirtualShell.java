/*
 * Stand-in for the SSH library's virtual shell (the older name that the network tools use): the
 * Apache SSHD shell command of a session channel. It fires event 10301 with the process when it
 * starts and 10302 when it ends, prints the welcome text and runs the command loop.
 */
package com.maverick.sshd.shell;

import com.maverick.events.Event;
import com.sshtools.common.Connection;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.events.EventServiceImplementation;
import com.sshtools.server.vshell.AbstractShell;
import com.sshtools.server.vshell.CommandShell;
import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.ShellCommandFactory;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.VirtualProcessFactory;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.TerminalOutput;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.Signal;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

public class VirtualShell implements Command, Runnable {

	private static final Log LOG = LogFactory.getLog(VirtualShell.class);

	public interface WindowSizeChangeListener {
		void newSize(int rows, int cols);
	}

	private final Connection<SshServerContext> connection;
	private final ShellCommandFactory commandFactory;
	private final VirtualProcessFactory processFactory;
	private final List<WindowSizeChangeListener> listeners = new CopyOnWriteArrayList<WindowSizeChangeListener>();
	private InputStream in;
	private OutputStream out;
	private ExitCallback exit;
	private ChannelSession channel;
	private TerminalOutput terminal;

	public VirtualShell(Connection<SshServerContext> connection, ShellCommandFactory commandFactory, VirtualProcessFactory processFactory) {
		this.connection = connection;
		this.commandFactory = commandFactory;
		this.processFactory = processFactory;
	}

	public void addWindowSizeChangeListener(WindowSizeChangeListener listener) {
		listeners.add(listener);
	}

	public void removeWindowSizeChangeListener(WindowSizeChangeListener listener) {
		listeners.remove(listener);
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	public void setErrorStream(OutputStream err) {
	}

	public void setExitCallback(ExitCallback exit) {
		this.exit = exit;
	}

	public void start(ChannelSession channel, Environment env) {
		this.channel = channel;
		Map<String, String> vars = env.getEnv();
		terminal = new TerminalOutput(out, vars.getOrDefault(Environment.ENV_TERM, "vt100"), number(vars.get(Environment.ENV_COLUMNS), 80),
				number(vars.get(Environment.ENV_LINES), 24));
		env.addSignalListener((ch, signal) -> {
			int cols = number(vars.get(Environment.ENV_COLUMNS), terminal.getCols());
			int rows = number(vars.get(Environment.ENV_LINES), terminal.getRows());
			terminal.setSize(cols, rows);
			for (WindowSizeChangeListener l : listeners) {
				l.newSize(rows, cols);
			}
		}, Signal.WINCH);
		new Thread(this, "Shell-" + connection.getUsername()).start();
	}

	private static int number(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void run() {
		VirtualProcess process = null;
		try {
			Console console = new Console(in, out, terminal);
			console.setCompleter((line, word, candidates) -> {
				String[] words = AbstractShell.split(line);
				if (words.length > 1 || words.length == 1 && line.endsWith(" ")) {
					try {
						ShellCommand cmd = commandFactory.createCommand(words[0]);
						if (cmd != null) {
							cmd.complete(word, 0, candidates);
						}
					} catch (Exception e) {
						LOG.warn("Completion failed", e);
					}
				}
			});
			process = processFactory.createProcess(connection, console, terminal,
					connection.getContext().getFileFactory().getFile("", connection), this, channel);
			EventServiceImplementation.getInstance().fireEvent(new Event(this, 10301).addAttribute("PROCESS", process));
			console.printStringNewline(connection.getContext().getWelcomeText());
			new CommandShell(commandFactory).run(new PosixParser().parse(new Options(), new String[0]), process);
		} catch (java.io.IOException e) {
			// the client went away
			LOG.debug("Shell ended", e);
		} catch (Exception e) {
			LOG.error("Shell failed", e);
		} finally {
			if (process != null) {
				EventServiceImplementation.getInstance().fireEvent(new Event(this, 10302).addAttribute("PROCESS", process));
			}
			exit.onExit(0);
		}
	}

	public void destroy(ChannelSession channel) {
	}
}
