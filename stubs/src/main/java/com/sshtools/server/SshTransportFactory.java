/* Stand-in for the SSH library's transport factory: the I/O layer Apache SSHD uses. */
package com.sshtools.server;

import org.apache.sshd.common.io.IoServiceFactoryFactory;

public interface SshTransportFactory {

	IoServiceFactoryFactory createIoServiceFactoryFactory();
}
