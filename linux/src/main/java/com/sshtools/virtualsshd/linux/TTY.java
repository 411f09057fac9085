/*
 * Mirrors a Linux virtual console onto the SSH virtual terminal: keystrokes are pushed into
 * /dev/ttyN and the screen is rebuilt from the matching /dev/vcsaN snapshot. run drives an input
 * loop while a one-second timer also redraws. readScreen and injectKey are therefore synchronized,
 * and they share the last-frame fields used to repaint only changed lines. A toggle key switches
 * to a command mode in which arrow keys scroll the view through xOffset and yOffset and 'q' quits.
 */
package com.sshtools.virtualsshd.linux;

import c.CLibrary;

import com.sshtools.server.PermissionDeniedException;
import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Console;
import com.sshtools.server.vshell.terminal.TerminalOutput;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TTY extends ShellCommand {

	private static final int DEFAULT_FOREGROUND = 0;
	private static final int DEFAULT_BACKGROUND = 15;
	final static Log LOG = LogFactory.getLog(TTY.class);

	private String ttyPath;
	private String vcsPath;
	private Console console;
	private TerminalOutput terminal;
	/**
	 * Previous frame, one row per screen line with two bytes per cell (character, then attribute);
	 * null forces a full redraw.
	 */
	private byte[][] lastBuf;
	private int lastCx;
	private int lastCy;
	private int lastW;
	private int lastH;
	/**
	 * While true, input is read as key bindings and used for scrolling instead of being sent to
	 * the tty, and readScreen paints a banner over row 0.
	 */
	private boolean cmdMode;
	private int xOffset;
	private int yOffset;

	public TTY() {
		super("tty", "System", "[<tty>]");

		setDescription("Attach to a tty");
		setBuiltIn(false);
	}

	/**
	 * Reads the private integer fd field of a FileDescriptor by reflection to get the raw
	 * descriptor number that ioctl needs; any reflection failure becomes an IllegalStateException.
	 */
	public static int getFD(FileDescriptor fd) {
		try {
			Field fdField = fd.getClass().getDeclaredField("fd");
			fdField.setAccessible(true);
			return fdField.getInt(fd);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public static void setFD(FileDescriptor fd, int fdNo) {
		try {
			Field fdField = fd.getClass().getDeclaredField("fd");
			fdField.setAccessible(true);
			fdField.setInt(fd, fdNo);
			return;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public void run(CommandLine cli, final VirtualProcess process) throws IOException,
			PermissionDeniedException {
		
		terminal = process.getTerminal();
		String[] args = cli.getArgs();
		
		// Exactly two arguments are accepted, the second being the console number. It must be
		// digits only and is appended to both device paths, so "2" selects /dev/tty2 and
		// /dev/vcsa2.
		if(args.length > 2)
			throw new IOException("Too many arguments.");
		
		if(args.length < 2)
			throw new IOException("Too few arguments, you must provide the tty number to attach to.");
		
		if(!args[1].matches("\\d*"))
			throw new IOException("Invalid tty number " + args[1] + ".");
		
		terminal.eraseScreen();

		ttyPath = "/dev/tty" + args[1];
		File ttyFile = new File(ttyPath);
		vcsPath = "/dev/vcsa" + args[1];

		final FileOutputStream fos = new FileOutputStream(ttyFile);
		
		final Timer timer = new Timer();
		// Redraws once a second after a one-second delay, so output that appears on the console
		// without a key press still reaches the client; a read failure logs the error and stops
		// the timer.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					readScreen(false);
				} catch (IOException e) {
					LOG.error("Failed to read screen.", e);
					timer.cancel();
				}
			}
		}, 1000, 1000);
		
		try {
			console = process.getConsole();
			
			readScreen(true);
	
			while (true) {
				boolean force = false;
				int c = 0;
				// In command mode, bindings are read so that arrow keys arrive as negative codes,
				// and binding[1] being null means a plain character; otherwise raw bytes are read
				// from the console input.
				if(cmdMode) {
					Object[] binding = console.readBinding();
					if(binding == null) {
						c = -1;
					}
					else {
						if(binding[1] == null)
							c = ((String)binding[0]).charAt(0);
						else
							c = (Short)binding[1];
					}
				}
				else {
					c = console.getInput().read(); 
				}
				
				if(c == -1)
					break;
				// Code 29 flips command mode and is never forwarded to the tty.
				if(c == 29) {
					cmdMode = !cmdMode;
				}
				else {
					if(cmdMode) {
						if(c == 'q')
							break;
						else if(c == -4) { // LEFT
							xOffset--;
							if(xOffset < 0)
								xOffset = 0;
							force = true;
						}
						else if(c == -19) { // RIGHT
							xOffset++;
							force = true;
							if(xOffset > calcMaxX())
								xOffset = calcMaxX();
						}
						else if(c == -11) { // UP
							yOffset--;
							if(yOffset < 0)
								yOffset = 0;
							force = true;
						}
						else if(c == -9) { // DOWN
							yOffset++;
							force = true;
							if(yOffset > calcMaxY())
								yOffset = calcMaxY();
						}
					}					
					else {
						injectKey(fos, c);
					}
				}
				// Redraws after every key; after a scroll the redraw is forced, so every visible
				// line is repainted at the new offsets.
				readScreen(force);
			}
		}
		finally {
			terminal.resetAttributes();
			terminal.eraseScreen();
			timer.cancel();
			fos.close();
			console.printNewline();
		}
	}
	
	protected int calcMaxX() {
		return lastW;
	}

	protected int calcMaxY() {
		return lastH;
	}

	/**
	 * Maps certain console byte codes for box-drawing glyphs to the identifiers passed to
	 * getSpecialSequence, with some codes sharing one identifier; -1 means the byte is written
	 * unchanged.
	 */
	protected int translateBoxChar(int code) {
		switch(code) {
		case 218:
		case 201:				
			return 8000;
		case 196:
		case 205:				
			return 8001;
		case 187:
		case 191:
			return 8003;
		case 195:
			return 8004;
		case 180:
			return 8007;
		case 192:
		case 200:
			return 8008;
		case 179:
		case 186:
			return 8014;
		case 188:
		case 217:
			return 8011;
		}
		return -1;
	}

	/**
	 * Pushes one byte into the tty's input queue with the TIOCSTI ioctl on the open descriptor. If
	 * that fails, it runs the injectkey helper built for this CPU architecture, looked for first
	 * in a development-relative directory and then under /usr/lib/virtual-sshd, and returns the
	 * helper's exit status.
	 */
	protected synchronized int injectKey(FileOutputStream fos, int key) throws IOException {
		int ret = CLibrary.INSTANCE.ioctl(getFD(fos.getFD()), CLibrary.TIOCSTI, new byte[] { (byte) key });
		
		/* If the ioctl fails, fall back to the injectkey helper, which
		 * runs in a separate process to inject the key.
		 */
		if(ret < 0) {
			String commandName = "injectkey_" + System.getProperty("os.arch");
			String cmd = "../virtual-sshd-linux/" + commandName;
			File f = new File(cmd);
			if(!f.exists())
				cmd = "/usr/lib/virtual-sshd/" + commandName;
			ProcessBuilder pb = new ProcessBuilder(cmd, "-t", ttyPath, "-l", String.valueOf(key));
			Process p = pb.start();
			try {
				if(p.waitFor() != 0) {
					LOG.error("Failed to inject key. This fallback method only works in a development environment, and when " + commandName + " is set as setuid.");
				}
				return p.exitValue();
			} catch (InterruptedException e) {
				LOG.error("Interrupted.", e);
				return ret;
			}
		}	
		return ret;
	}

	/**
	 * Reopens vcsa on every call and reads the header and up to terminal-rows lines. It compares
	 * each line with lastBuf, repaints only the lines that differ, then places the cursor. A
	 * change of console width or height drops lastBuf, so the whole screen is repainted.
	 */
	synchronized void readScreen(boolean force) throws IOException {

		/* Open vcsa. In an ideal world, we could do this once! This is left as a 
		 * TODO
		 */
		FileInputStream in = new FileInputStream(new File(vcsPath));
		DataInputStream fin = new DataInputStream(in);
		
		/* The vcsa header holds the lines, columns and cursor position,
		 * each as a single byte.
		 */
		int h = fin.read();
		int w = fin.read();
		
		if(h != lastH || w != lastW) {
			lastH = h;
			lastW = w;
			lastBuf = null;
		}

		int cx = fin.read();
		int cy = fin.read();
		
		// Only as many lines as the client terminal has rows are read; for example, a 50-line
		// console on a 24-row terminal reads 24 lines.
		h = Math.min(h, terminal.getRows());
		
		byte[][] buf = new byte[h][w * 2];

		try {
			for(int i = 0 ; i < h; i++)
				fin.readFully(buf[i]);
		}
		finally {
			fin.close();	
		}

		if(cmdMode) {
			String src = "<< Command Mode -  q:quit  cursor:scroll   CTRL+]:exit command mode>>";
			for(int i = 0 ; i < src.length(); i++) {
				buf[0][i * 2] = (byte) src.charAt(i);
				// The attribute (1 << 4) | 7 gives background 1 and foreground 7 under the nibble
				// layout decoded below.
				buf[0][(i * 2) + 1] = (byte) ((1 << 4) | 7);
			}
		}
		
		boolean[] lineDiffers = new boolean[h];
		boolean anyDiffers = false;
		for(int i = 0 ; i < h; i++) {
			// A line is repainted when the redraw is forced, when there is no previous frame, or
			// when its bytes differ.
			if(force || lastBuf == null || buf.length != lastBuf.length
					|| buf[i].length != lastBuf[i].length
					|| !Arrays.equals(lastBuf[i], buf[i])) {
				lineDiffers[i] = true;
				anyDiffers = true;
			}
		}
		
		lastBuf = buf;
		
		try {

			if(anyDiffers) {
				int boxChar = -1;
				// y counts client rows from 1 and also advances for unchanged lines, so each
				// console line keeps its own row.
				int y = 1;
				for(int i = yOffset; i < Math.min(yOffset + terminal.getRows(), h); i++) {	
					if(lineDiffers[i]) {
						
						// Colours restart from these defaults on each line after resetAttributes,
						// and a change is emitted only when a cell's colour differs from the
						// previous cell's.
						int fgcol = DEFAULT_FOREGROUND;
						int bgcol = DEFAULT_BACKGROUND;
						
						if(boxChar != -1) {
							terminal.disableGraphics();
							boxChar = -1;
						}
						
						terminal.resetAttributes();
						terminal.setCursor(y, 1);
						for(int b = xOffset * 2; b < Math.min((xOffset + terminal.getColumns()) * 2, buf[i].length); b+=2) {
							
							/* Work out the forground and background colors, and set the terminals
							 * attribute if they have changed. The foreground color is contained
							 * in the lower half of the second byte, the background in the top
							 * half. 
							 */ 
							int c = 0xff & buf[i][b];
							byte attr = buf[i][b + 1];
							int fg = attr & 0xf;
							int bg = (attr >> 4) & 0xf;
							
							if(fgcol != fg) {
								fgcol = fg;
								terminal.setBold(isBright(fgcol));
								terminal.setForegroundColor(translateColor(fgcol));
							}
							
							if(bgcol != bg) {
								bgcol = bg;
								terminal.setBold(isBright(bgcol));
								terminal.setBackgroundColor(translateColor(bgcol));
							}
							
							/* Translate the box characters.
							 */
							int maybeBoxChar = translateBoxChar(c);
							// Graphics mode is switched only on transitions between box and normal
							// characters; it is also turned off before each line's cursor move and
							// after the last line.
							if(maybeBoxChar != boxChar) {
								if(maybeBoxChar != -1 && boxChar == -1) {
									terminal.enableGraphics();
								}
								else if(maybeBoxChar == -1 && boxChar != -1) {
									terminal.disableGraphics();
								}
								boxChar = maybeBoxChar;
							}
							if(boxChar != -1) {
								terminal.getAttachedOutputStream().write(terminal.getTerminal().getSpecialSequence(boxChar));
							}
							else {
								terminal.getAttachedOutputStream().write(c);
							}
						}
						terminal.flush();
					}
					y++;
				}
				if(boxChar != -1) {
					terminal.disableGraphics();
					boxChar = -1;
				}

				/* Reset back to the 'normal' attributes.
				 */ 
				terminal.resetAttributes();
				// vcsa cursor positions are zero-based while setCursor takes a one-based row and
				// column, hence the +1.
				terminal.setCursor(cy + 1, cx + 1);
				console.flushConsole();
			}
			else if(cx != lastCx || cy != lastCy) {
				/* Cursor moved */
				terminal.setCursor(cy + 1, cx + 1);
			}
			lastCx = cx;
			lastCy = cy;
		}
		catch(EOFException eofe) {
			return;
		}
		finally {
			fin.close();
		}
	}

	protected static final boolean isBright(int color) {
		return color > 7;
	}

	/**
	 * Turns a console colour index into an ANSI colour code: bright colours drop 8, mapColor swaps
	 * 1 with 4 and 3 with 6, and 30 is added. For example, 12 becomes 4, then 1, then 31.
	 */
	protected final static int translateColor(int color) {
		int nc = mapColor(getNormalColor(color));
		return nc + 30;
	}

	protected static int mapColor(int nc) {
		switch(nc) {
		case 1:
			return 4;
		case 3:
			return 6;
		case 4:
			return 1;
		case 6:
			return 3;
		default:
			return nc;
		}
	}

	protected static int getNormalColor(int color) {
		if(isBright(color))
			return color - 8;
		return color;
	}
}
