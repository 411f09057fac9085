/*
 * A JGroups transport whose physical address is an IpAddress built once in the constructor from a
 * fixed port and returned unchanged by getPhysicalAddress; it reports that it supports multicast.
 */
package com.sshtools.virtualsshd.common.api;

import org.jgroups.PhysicalAddress;
import org.jgroups.protocols.TP;
import org.jgroups.stack.IpAddress;

public class UnixDomainSocketTransport extends TP {

	private final PhysicalAddress address;
	
	public UnixDomainSocketTransport() {
		this.address = new IpAddress(12345);
	}
	
	@Override
	public String getInfo() {

		return null;
	}

	@Override
	public boolean supportsMulticasting() {
		return true;
	}

	@Override
	public void sendMulticast(byte[] data, int offset, int length) throws Exception {
	}

	@Override
	public void sendUnicast(PhysicalAddress dest, byte[] data, int offset, int length) throws Exception {
	}

	@Override
	protected PhysicalAddress getPhysicalAddress() {
		return address;
	}

}
