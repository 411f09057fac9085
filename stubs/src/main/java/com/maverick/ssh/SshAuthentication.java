/* Stand-in for the SSH library's client authentication and its results. */
package com.maverick.ssh;

public interface SshAuthentication {

	int COMPLETE = 1;
	int FAILED = 2;
}
