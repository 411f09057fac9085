/*
 * Extends the server's authentication provider contract with an initialise step that receives the
 * virtual configuration and may fail with IOException.
 */
package com.sshtools.virtualsshd.auth;

import com.sshtools.server.AuthenticationProvider;
import com.sshtools.virtualsshd.VirtualConfiguration;

import java.io.IOException;

public interface VirtualAuthenticationProvider extends AuthenticationProvider {

	void initialise(VirtualConfiguration config) throws IOException;
}
