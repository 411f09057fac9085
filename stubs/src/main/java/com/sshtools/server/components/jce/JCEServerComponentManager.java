/* Stand-in for the SSH library's JCE component manager for servers. */
package com.sshtools.server.components.jce;

import com.sshtools.components.ComponentManager;
import com.sshtools.server.components.SshKeyExchangeServer;

public class JCEServerComponentManager extends ComponentManager<SshKeyExchangeServer> {
}
