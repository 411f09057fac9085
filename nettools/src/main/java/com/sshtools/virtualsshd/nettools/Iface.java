/*
 * Lists the host's network interfaces as a table on the shell's terminal. run walks the top-level
 * interfaces and hands each to addInterface, which adds one row and then recurses into
 * sub-interfaces with a deeper indent, so children follow their parent. The address, broadcast and
 * prefix columns each hold one newline-separated line per InterfaceAddress. Three helpers build
 * them from the same list, so line n of each column describes the same address.
 */
package com.sshtools.virtualsshd.nettools;

import com.sshtools.server.vshell.ShellCommand;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.server.vshell.terminal.Cell;
import com.sshtools.server.vshell.terminal.Row;
import com.sshtools.server.vshell.terminal.Table;

import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.cli.CommandLine;

public class Iface extends ShellCommand {

	public final static String SUBSYSTEM_NETWORK = "Network";

	/**
	 * Constructor.
	 */
	public Iface() {
		super("iface", SUBSYSTEM_NETWORK);
		setDescription("Display information about network interfaces.");
	}

	@Override
	public void run(CommandLine cli, VirtualProcess process) throws IOException {
		String[] args = cli.getArgs();
		// The table is built only when no operand follows args[0]; with one or more operands run
		// prints nothing.
		if (args.length < 2) {
			Table table = new Table(process.getTerminal());
			Row header = new Row(new Cell("Name"), new Cell("Detail"), new Cell("HW Address"), new Cell("MTU"),
					new Cell("Net. Address"), new Cell("Broadcast"), new Cell("Net Mask"));
			header.setStrong(true);
			table.setHeader(header);
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface iface = e.nextElement();
				addInterface(0, table, iface);
			}
			table.render(process.getConsole());
		}
	}

	protected void addInterface(int indent, Table table, NetworkInterface iface) throws SocketException {
		StringBuilder bui = new StringBuilder();
		// Two spaces per nesting level, so a sub-interface's name is shifted right by 2 under its
		// parent.
		for (int i = 0; i < indent * 2; i++)
			bui.append(' ');
		table.add(new Row(new Cell(bui + iface.getName()), new Cell(iface.getDisplayName()),
				new Cell(formatAddress(iface.getHardwareAddress())), new Cell(iface.getMTU()),
				new Cell(formatAddresses(iface.getInterfaceAddresses())),
				new Cell(formatBroadcastAddresses(iface.getInterfaceAddresses())),
				new Cell(formatNetworkPrefixLength(iface.getInterfaceAddresses()))));
		Enumeration<NetworkInterface> e = iface.getSubInterfaces();
		while (e.hasMoreElements()) {
			addInterface(indent + 1, table, e.nextElement());
		}
	}

	static String formatAddresses(List<InterfaceAddress> interfaceAddresses) {
		StringBuilder bui = new StringBuilder();
		for (InterfaceAddress addr : interfaceAddresses) {
			if (bui.length() > 0)
				bui.append("\n");
			bui.append(addr.getAddress().getHostAddress());
		}
		return bui.toString();
	}

	static String formatBroadcastAddresses(List<InterfaceAddress> interfaceAddresses) {
		StringBuilder bui = new StringBuilder();
		for (InterfaceAddress addr : interfaceAddresses) {
			if (bui.length() > 0)
				bui.append("\n");
			if (addr.getBroadcast() != null)
				bui.append(addr.getBroadcast());
			else
				bui.append("");
		}
		return bui.toString();
	}

	static String formatNetworkPrefixLength(List<InterfaceAddress> interfaceAddresses) {
		StringBuilder bui = new StringBuilder();
		for (InterfaceAddress addr : interfaceAddresses) {
			if (bui.length() > 0)
				bui.append("\n");
			bui.append(addr.getNetworkPrefixLength());
		}
		return bui.toString();
	}

	/**
	 * Renders each byte as two uppercase hex digits joined by dashes, with negative bytes printed
	 * unsigned, so {0x00, (byte) 0xAB, 0x12} becomes "00-AB-12". A null array (no readable
	 * hardware address) gives "Unknown" and an empty one gives "".
	 */
	static String formatAddress(byte[] addr) {
		if (addr == null)
			return "Unknown";
		StringBuilder bui = new StringBuilder();
		for (int i = 0; i < addr.length; i++) {
			if (bui.length() > 0)
				bui.append("-");
			bui.append(String.format("%02X", addr[i]));
		}
		return bui.toString();
	}
}
