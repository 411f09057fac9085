/* Stand-in for the SSH library's MINA forwarding transport; forwarding here runs in ForwardingChannel. */
package com.sshtools.server.mina;

public class MinaForwardingTransport {
}
