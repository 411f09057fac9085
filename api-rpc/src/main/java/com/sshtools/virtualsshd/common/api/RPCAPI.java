/*
 * Operations a server exposes to the group; ClientRPC calls them by name as strings, so renaming a
 * method here breaks those calls at run time rather than at compile time.
 */
package com.sshtools.virtualsshd.common.api;

import java.io.IOException;
import java.security.Principal;
import java.util.Iterator;

public interface RPCAPI {

	public String getVersionInformation();

	public boolean isStarted();

	public void locate();

	public boolean restart() throws IOException;

	public void shutdown();

	public boolean startup() throws IOException;

	public java.util.Iterator<Principal> getUsers();

	public VirtualConfiguration getConfiguration();
	
}
