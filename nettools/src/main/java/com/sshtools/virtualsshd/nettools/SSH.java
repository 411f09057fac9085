/*
 * Opens an interactive SSH session from inside the virtual shell to another server and joins it to
 * the user's terminal. run parses the target, asks the user to accept the host key and
 * authenticates with a typed password. It then requests a pseudo terminal sized to the console and
 * starts a shell. A background thread copies keystrokes to the remote session while the calling
 * thread copies remote output to the terminal. A window size listener keeps the remote pty in step
 * and is removed once the session ends.
 */
package com.sshtools.virtualsshd.nettools;

import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshSession;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.maverick.sshd.shell.VirtualShell;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.TerminalOutput;
import com.sshtools.net.SocketTransport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TelnetCommand;
import org.apache.commons.net.telnet.TelnetNotificationHandler;
import org.apache.commons.net.telnet.TelnetOption;
import org.apache.commons.net.telnet.TelnetOptionHandler;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

public class SSH extends ShellCommand implements TelnetNotificationHandler {

	final static Log LOG = LogFactory.getLog(SSH.class);

	/**
	 * Constructor.
	 */
	public SSH() {
		super("ssh", "Network", "[<user>@]<address>[:port]");
		setDescription("Connect to a SSH service");
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException {
		String[] args = cli.getArgs();
		if (args.length != 2)
			throw new IllegalArgumentException("Incorrect number of arguments.");

		String hostname = args[1];
		// The port is split off at the first ':' before the user is split off at '@'. So
		// "bob@host:2222" becomes port 2222, then user "bob" and host "host". Without '@' the name
		// the current connection logged in with is used.
		int idx = hostname.indexOf(":");
		int port = 22;
		if (idx != -1) {
			port = Integer.parseInt(hostname.substring(idx + 1));
			hostname = hostname.substring(0, idx);
		}
		String username = process.getConnection().getUsername();
		idx = hostname.indexOf('@');
		if (idx != -1) {
			username = hostname.substring(0, idx);
			hostname = hostname.substring(idx + 1);
		}
		// Resolving up front makes an unknown host fail with UnknownHostException before any SSH
		// work starts; the result itself is discarded.
		InetAddress.getByName(hostname);

		final TerminalOutput termIo = process.getTerminal();
		final Console console = process.getConsole();

		SshConnector con;
		try {
			con = SshConnector.getInstance();
		} catch (SshException e) {
			throw new IOException("Failed to create SSH connector. " + e.getMessage());
		}
		con.setKnownHosts(new HostKeyVerification() {

			@Override
			public boolean verifyHost(String host, SshPublicKey pk) throws SshException {
				String fingerprint = pk.getFingerprint();
				try {
					console.printStringNewline(
							"The host key for " + host + " is " + pk.getAlgorithm() + " " + fingerprint + ".");
					String answer = console.readLine("Do you want to continue connecting (yes/no)? ");
					// Only an answer of "yes", ignoring case and surrounding spaces, accepts the
					// key. A null answer (end of input) or any exception while prompting rejects
					// it.
					return answer != null && answer.trim().equalsIgnoreCase("yes");
				} catch (Exception e) {
					return false;
				}
			}
		});

		SocketTransport transport = new SocketTransport(hostname, port);
		// A socket timeout of 30000 ms is set on the transport before the connection is made.
		transport.setSoTimeout(30000);

		SshClient ssh = null;
		try {
			ssh = con.connect(transport, username);
		} catch (SshException e) {
			throw new IOException("Failed to connect to target SSH server. " + e.getMessage());
		}

		try {

			PasswordAuthentication pwd = new PasswordAuthentication();
			// The password is read with '*' as the mask character.
			String password = console.readLine("Password:", '*');
			pwd.setPassword(password);
			// Any result other than COMPLETE, including a partial success that would need further
			// methods, counts as failure.
			if (ssh.authenticate(pwd) != SshAuthentication.COMPLETE) {
				ssh.disconnect();
				throw new IOException("Failed to authenticate with callback client.");
			}

			final SshSession session = ssh.openSessionChannel();
			final SshClient fSsh = ssh;

			VirtualShell shell = process.getSession();
			VirtualShell.WindowSizeChangeListener listener = new VirtualShell.WindowSizeChangeListener() {
				public void newSize(int rows, int cols) {
					try {
						// The listener gives rows then columns, while the session call takes
						// columns first, hence the swapped order.
						session.changeTerminalDimensions(cols, rows, 0, 0);
					} catch (SshException e) {
						LOG.warn("Could not change window size.", e);
					}

				}
			};

			shell.addWindowSizeChangeListener(listener);
			try {

				LOG.info("Opening terminal of " + console.getTermwidth() + "x" + console.getTermheight());

				// The pty is requested before startShell so the remote shell starts with the
				// console's terminal type and size.
				session.requestPseudoTerminal(termIo.getTerm(), console.getTermwidth(), console.getTermheight(), 0, 0);
				session.startShell();

				Thread t = new Thread() {
					public void run() {
						try {

							InputStream in = console.getInput();
							OutputStream out = session.getOutputStream();

							int r;
							while ((r = in.read()) != -1) {
								// Input byte 29 is not forwarded; it prints "Disconnected.",
								// disconnects the client and ends this thread.
								if (r == 29) {
									process.getConsole().printNewline();
									process.getConsole().printString("Disconnected.");
									fSsh.disconnect();
									return;
								}
								// Each byte is flushed at once so single keystrokes reach the
								// remote side without waiting for a buffer to fill.
								out.write(r);
								out.flush();
							}
						} catch (IOException ioe) {

						}
					}
				};
				t.start();

				byte[] buf = new byte[32768];
				InputStream in = session.getInputStream();
				OutputStream out = termIo.getAttachedOutputStream();

				int r;
				// Remote output is copied to the terminal until the remote side closes its stream;
				// then the connection is closed too.
				while ((r = in.read(buf)) != -1) {
					out.write(buf, 0, r);
					out.flush();
				}

				// Once the remote stream ends, the input thread is interrupted and the client
				// disconnected. The finally block removes the listener whether this part returns
				// normally or throws.
				t.interrupt();
				ssh.disconnect();
			} finally {
				shell.removeWindowSizeChangeListener(listener);
			}
		} catch (IOException ioe) {
			ssh.disconnect();
			throw ioe;
		} catch (Exception sshe) {
			ssh.disconnect();
			IOException ioe = new IOException();
			ioe.initCause(sshe);
			throw ioe;
		}
		// Leaves the cursor on a fresh line after the remote session's last output.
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

	protected void addOptionHandlers(TelnetClient client, TerminalOutput termIo)
			throws InvalidTelnetOptionException, IOException {
		TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler(termIo.getTerm(), false, false, true, false);
		EchoOptionHandler echoopt = new EchoOptionHandler(false, true, false, false);
		SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);
		NAWSOptionsHandler nawopt = new SSH.NAWSOptionsHandler(termIo.getCols(), termIo.getRows());
		CROptionsHandler cropt = new CROptionsHandler(false);

		client.addOptionHandler(ttopt);
		client.addOptionHandler(echoopt);
		client.addOptionHandler(nawopt);
		client.addOptionHandler(gaopt);
		client.addOptionHandler(cropt);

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
