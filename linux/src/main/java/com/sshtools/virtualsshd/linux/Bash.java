/*
 * Starts an interactive login bash as a child process and relays the session to it without a
 * pseudo-terminal. The child's stdout and stderr are both connected to the virtual terminal's
 * output, while the calling thread copies console keystrokes into the child's stdin until the
 * child exits or console input ends.
 */
package com.sshtools.virtualsshd.linux;

import com.sshtools.server.PermissionDeniedException;
import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.TerminalOutput;
import com.maverick.util.IOStreamConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;

public class Bash extends ShellCommand {

	public Bash() {
		super("bash", "System");

		setDescription("Run bash shell if available (no tty is available)");
		setBuiltIn(false);
	}
	
	public void run(CommandLine cli, VirtualProcess process) throws IOException,
    		PermissionDeniedException {

		List<String> argList = new ArrayList<String>();
		argList.add("bash");
		argList.add("--login");
		argList.add("-i");

		ProcessBuilder builder = new ProcessBuilder();
		builder.command(argList);
		
		TerminalOutput termIo = process.getTerminal();

		Process sysProcess = builder.start();

		InputStream in = sysProcess.getInputStream();
		InputStream es = sysProcess.getErrorStream();
		OutputStream out = sysProcess.getOutputStream();
		new IOStreamConnector(in, termIo.getAttachedOutputStream());
		new IOStreamConnector(es, termIo.getAttachedOutputStream());
		int read = -1;
		byte[] buf = new byte[32768];
		InputStream keys = process.getConsole().getInput();
		// Polls while bash runs, so that its exit returns to the shell without another key press.
		while(sysProcess.isAlive()) {
			if(keys.available() == 0) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				continue;
			}
			// A read of -1 means console input has ended, so the loop stops even if bash is still
			// running.
			if((read = keys.read(buf)) == -1)
				break;
			out.write(buf, 0, read);
			out.flush();
		}
		// Closing stdin gives bash end of input, so a shell still running after console input
		// ended can finish and waitFor can return.
		out.close();
		try {
			// A non-zero exit status becomes an IOException; an interrupt while waiting restores
			// the thread's interrupt flag and returns normally.
			if (sysProcess.waitFor() != 0) {
				throw new IOException("System command exited with error " + sysProcess.exitValue());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
