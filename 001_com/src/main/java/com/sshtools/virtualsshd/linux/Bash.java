package com.sshtools.virtualsshd.linux;

import com.maverick.sshd.PermissionDeniedException;
import com.maverick.sshd.shell.AbstractCommand;
import com.maverick.sshd.shell.VirtualProcess;
import com.maverick.sshd.shell.terminal.TerminalOutput;
import com.maverick.util.IOStreamConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;

public class Bash extends AbstractCommand {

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
		int read = -1;
		byte[] buf = new byte[32768];
		while((read = process.getConsole().getInput().read(buf)) > -1) {
			out.write(buf, 0, read);
			out.flush();
		}
		out.close();
		try {
			if (sysProcess.waitFor() != 0) {
				throw new IOException("System command exited with error " + sysProcess.exitValue());
			}
		} catch (InterruptedException e) {
		}
	}
}
