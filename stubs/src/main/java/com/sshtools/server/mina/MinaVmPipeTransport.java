/*
 * Stand-in for the SSH library's MINA in-VM transport: Apache SSHD on sshd-mina, listening only on
 * the MINA VmPipeAddress of the configured port, so the daemon is reachable only inside its JVM.
 */
package com.sshtools.server.mina;

import com.sshtools.server.SshTransportFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executors;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.vmpipe.VmPipeAcceptor;
import org.apache.mina.transport.vmpipe.VmPipeAddress;
import org.apache.sshd.common.FactoryManager;
import org.apache.sshd.common.io.IoHandler;
import org.apache.sshd.common.io.IoServiceFactory;
import org.apache.sshd.common.io.IoServiceFactoryFactory;
import org.apache.sshd.mina.MinaAcceptor;
import org.apache.sshd.mina.MinaServiceFactory;
import org.apache.sshd.mina.MinaServiceFactoryFactory;

public class MinaVmPipeTransport implements SshTransportFactory {

	public IoServiceFactoryFactory createIoServiceFactoryFactory() {
		return new MinaServiceFactoryFactory() {
			@Override
			public IoServiceFactory create(FactoryManager manager) {
				return new MinaServiceFactory(manager, newExecutor()) {
					@Override
					public org.apache.sshd.common.io.IoAcceptor createAcceptor(IoHandler handler) {
						return autowireCreatedService(new VmPipeMinaAcceptor(manager, handler));
					}
				};
			}
		};
	}

	static class VmPipeMinaAcceptor extends MinaAcceptor {

		VmPipeMinaAcceptor(FactoryManager manager, IoHandler handler) {
			super(manager, handler, new NioProcessor(Executors.newSingleThreadExecutor()));
		}

		@Override
		protected IoAcceptor createAcceptor() {
			VmPipeAcceptor acceptor = new VmPipeAcceptor();
			acceptor.setCloseOnDeactivation(false);
			return acceptor;
		}

		@Override
		public void bind(SocketAddress address) throws IOException {
			super.bind(address instanceof InetSocketAddress ? new VmPipeAddress(((InetSocketAddress) address).getPort()) : address);
		}
	}
}
