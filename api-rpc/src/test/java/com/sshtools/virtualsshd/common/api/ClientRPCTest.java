/*
 * Checks that two ClientRPC instances built from the same loopback TCP configuration each report
 * exactly one server, that each finds its server online, and that the two report different
 * addresses.
 */
package com.sshtools.virtualsshd.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.jgroups.Address;
import org.junit.Test;

public class ClientRPCTest {

	@Test
	public void twoMembersFindEachOther() throws Exception {
		ClientRPC first = new ClientRPC(getClass().getResource("/loopback-tcp.xml"));
		ClientRPC second = new ClientRPC(getClass().getResource("/loopback-tcp.xml"));
		// Copied into lists so the single entry can be read by index.
		List<Address> seenByFirst = new ArrayList<Address>(first.getServers());
		List<Address> seenBySecond = new ArrayList<Address>(second.getServers());
		assertEquals(1, seenByFirst.size());
		assertEquals(1, seenBySecond.size());
		assertTrue(first.isOnline(seenByFirst.get(0)));
		assertTrue(second.isOnline(seenBySecond.get(0)));
		// Different addresses rule out both instances reporting the same member.
		assertTrue(!seenByFirst.get(0).equals(seenBySecond.get(0)));
	}
}
