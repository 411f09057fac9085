/*
 * Opens a telnet connection from inside the virtual shell and joins it to the user's terminal. run
 * parses host and port, registers the option handlers and connects, then runs two copy loops. A
 * background thread sends keystrokes to the server. The calling thread strips data mark bytes from
 * server output with FilterDMStream and writes the rest to the terminal. The NAWS handler reports
 * the starting window size, and a shell listener sends later sizes through
 * TerminalTelnetClient.sendSubNeg.
 */
package com.sshtools.virtualsshd.nettools;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.maverick.sshd.shell.VirtualShell;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.TerminalOutput;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TelnetCommand;
import org.apache.commons.net.telnet.TelnetNotificationHandler;
import org.apache.commons.net.telnet.TelnetOption;
import org.apache.commons.net.telnet.TelnetOptionHandler;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

public class Telnet extends ShellCommand implements TelnetNotificationHandler {

	/**
	 * Constructor.
	 */
	public Telnet() {
		super("telnet", "Network", "<address>[:port]");
		setDescription("Connect to a telnet service");
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException {
		String[] args = cli.getArgs();
		if (args.length != 2)
			throw new IllegalArgumentException("Incorrect number of arguments.");

		String hostname = args[1];
		// "host:2323" gives port 2323. Without a ':' the port stays 23, and a non-numeric port
		// throws NumberFormatException before any connection is made.
		int idx = hostname.indexOf(":");
		int port = 23;
		if (idx != -1) {
			port = Integer.parseInt(hostname.substring(idx + 1));
			hostname = hostname.substring(0, idx);
		}
		InetAddress.getByName(hostname);

		final TerminalOutput termIo = process.getTerminal();
		final Console console = process.getConsole();
		final TerminalTelnetClient client = new TerminalTelnetClient();

		try {
			// Handlers are added before connect so the options they start are negotiated as the
			// connection opens.
			addOptionHandlers(client, termIo);
		} catch (InvalidTelnetOptionException e) {
			throw new IOException("Error registering option handlers: " + e.getMessage());
		}

		client.registerNotifHandler(this);
		client.connect(hostname, port);

		VirtualShell shell = process.getSession();
		VirtualShell.WindowSizeChangeListener listener = new VirtualShell.WindowSizeChangeListener() {
			public void newSize(int rows, int cols) {
				try {
					// Sends the new size as a NAWS subnegotiation with a zero high byte for each
					// dimension: 120 columns by 40 rows goes out as WINDOW_SIZE, 0, 120, 0, 40. A
					// dimension above 255 is cut to its low byte by write, so 300 is sent as 44.
					client.sendSubNeg(new int[] { TelnetOption.WINDOW_SIZE, 0, cols, 0, rows });
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		};
		shell.addWindowSizeChangeListener(listener);
		try {
			Thread t = new Thread() {
				public void run() {
					try {
						InputStream in = console.getInput();
						OutputStream out = client.getOutputStream();
						int r;
						while ((r = in.read()) != -1) {
							// Input byte 29 is not sent to the server; it prints "Disconnected.",
							// disconnects the client and ends this thread.
							if (r == 29) {
								process.getConsole().printNewline();
								process.getConsole().printString("Disconnected.");
								client.disconnect();
								return;
							}
							out.write(r);
							out.flush();
						}
					} catch (IOException ioe) {

					}
				}
			};
			t.start();
			byte[] buf = new byte[32768];
			// FilterInputStream.read(byte[]) calls read(b, 0, len), so the filtering override
			// below applies to this loop.
			InputStream in = new FilterDMStream(client.getInputStream());
			OutputStream out = termIo.getAttachedOutputStream();
			int r;
			while ((r = in.read(buf)) != -1) {
				out.write(buf, 0, r);
				out.flush();
			}
			t.interrupt();
		} finally {
			shell.removeWindowSizeChangeListener(listener);
			// Disconnecting in finally closes the connection even when copying output throws.
			client.disconnect();
		}

		process.getConsole().printNewline();
	}

	public void receivedNegotiation(int negotiation_code, int option_code) {
		String command = null;
		if (negotiation_code == RECEIVED_WILL)
			command = "WILL";
		else if (negotiation_code == RECEIVED_WONT)
			command = "WONT";
		else if (negotiation_code == RECEIVED_DO)
			command = "DO";
		else if (negotiation_code == RECEIVED_DONT)
			command = "DONT";
	}

	protected void addOptionHandlers(TelnetClient client, TerminalOutput termIo)
			throws InvalidTelnetOptionException, IOException {
		// Terminal type is only accepted when the server asks for it. Echo is requested from the
		// server's side only. Suppress go-ahead is both offered and accepted in each direction.
		TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler(termIo.getTerm(), false, false, true, false);
		EchoOptionHandler echoopt = new EchoOptionHandler(false, true, false, false);
		SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);
		NAWSOptionsHandler nawopt = new Telnet.NAWSOptionsHandler(termIo.getCols(), termIo.getRows());
		CROptionsHandler cropt = new CROptionsHandler(false);

		client.addOptionHandler(ttopt);
		client.addOptionHandler(echoopt);
		client.addOptionHandler(nawopt);
		client.addOptionHandler(gaopt);
		client.addOptionHandler(cropt);

	}

	class FilterDMStream extends FilterInputStream {
		FilterDMStream(InputStream in) {
			super(in);
		}

		public int read() throws IOException {
			int r = in.read();
			while (r == TelnetCommand.DM) {
				/* Skip telnet data mark (0xF2) bytes */
				r = in.read();
			}
			return r;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			// Reads a chunk, moves its non-DM bytes to the front of the same range and returns
			// their count, so 'A', DM, 'B' comes back as "AB" with 2. A chunk made only of DM
			// bytes returns 0 rather than -1, so the copy loop keeps reading.
			len = in.read(b, off, len);
			if (len == -1)
				return -1;
			byte[] b2 = new byte[len];
			int bi = 0;
			for (int i = off; i < off + len; i++)
				if (b[i] != (byte) TelnetCommand.DM)
					b2[bi++] = b[i];
			System.arraycopy(b2, 0, b, off, bi);
			return bi;
		}
	}

	class CROptionsHandler extends TelnetOptionHandler {

		private int width;
		private int height;

		public CROptionsHandler(boolean cr) {
			super(TelnetOption.NEGOTIATE_CARRIAGE_RETURN, false, cr, false, false);
		}

		public int[] answerSubnegotiation(int[] suboptionData, int suboptionLength) {
			return null;
		}

		public int[] startSubnegotiationLocal() {
			return null;
		}

		public int[] startSubnegotiationRemote() {
			return null;
		}
	}

	class NAWSOptionsHandler extends TelnetOptionHandler {

		private int width;
		private int height;

		/**
		 * Offers window size at connect, using the terminal size taken at construction. Once the
		 * server agrees, startSubnegotiationLocal sends those values with zero high bytes.
		 */
		public NAWSOptionsHandler(int w, int h) {
			super(TelnetOption.WINDOW_SIZE, true, false, false, false);
			width = w;
			height = h;
		}

		public int[] answerSubnegotiation(int[] suboptionData, int suboptionLength) {
			return null;
		}

		public int[] startSubnegotiationLocal() {
			return new int[] { TelnetOption.WINDOW_SIZE, 0, width, 0, height };
		}

		public int[] startSubnegotiationRemote() {
			return null;
		}
	}

	public class TerminalTelnetClient extends TelnetClient {

		/**
		 * Writes straight to the client's protected output stream and flushes, so a resize goes
		 * out at once; each int is sent as its low 8 bits.
		 */
		public void sendSubNeg(int[] data) throws IOException {
			/* IAC SB <data> IAC SE */
			_output_.write(TelnetCommand.IAC);
			_output_.write(TelnetCommand.SB);
			for (int i = 0; i < data.length; i++)
				_output_.write(data[i]);
			_output_.write(TelnetCommand.IAC);
			_output_.write(TelnetCommand.SE);
			_output_.flush();
		}
	}
}
