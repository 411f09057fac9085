/*
 * Forwarding manager whose local forwarding interface prints each forwarded connection's target
 * and originating host and port to standard output before the default interface opens it.
 */
package com.sshtools.virtualsshd.callback.client;

import com.sshtools.server.tunnel.DefaultForwardingManager;
import com.sshtools.server.tunnel.DefaultLocalForwardingInterface;
import com.sshtools.server.tunnel.ForwardingChannel;
import com.sshtools.server.tunnel.LocalForwardingInterface;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CallbackClientForwardingManager extends DefaultForwardingManager {

	static final Log LOG = LogFactory.getLog(CallbackClientForwardingManager.class);

	@Override
	public LocalForwardingInterface createLocalForwardingInterface() {
		return new DefaultLocalForwardingInterface() {
			
			@Override
			public void openLocalForwarding(ForwardingChannel channel) {
				System.out.println("Opening " + channel.getHost() + ":" + channel.getPort() + " > " + channel.getOriginatingHost() + ":" + channel.getOriginatingPort());
				// Delegating after printing leaves the default forwarding behaviour as it was;
				// only the output line is added.
				super.openLocalForwarding(channel);
			}
			
		};
	}

}
