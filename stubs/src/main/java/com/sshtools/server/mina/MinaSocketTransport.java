/* Stand-in for the SSH library's MINA socket transport: Apache SSHD on sshd-mina over TCP. */
package com.sshtools.server.mina;

import com.sshtools.server.SshTransportFactory;

import org.apache.sshd.common.io.IoServiceFactoryFactory;
import org.apache.sshd.mina.MinaServiceFactoryFactory;

public class MinaSocketTransport implements SshTransportFactory {

	public IoServiceFactoryFactory createIoServiceFactoryFactory() {
		return new MinaServiceFactoryFactory();
	}
}
