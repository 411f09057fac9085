/* Stand-in for the SSH library's connection manager, shared by the contexts; it holds nothing here. */
package com.sshtools.server;

public class ConnectionManager {
}
