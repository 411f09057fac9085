/* Stand-in for the SSH library's server key exchange type (the component manager's type parameter). */
package com.sshtools.server.components;

public interface SshKeyExchangeServer {
}
