package com.sshtools.virtualsshd;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.sshtools.stubs.upnp.GatewayStandIn;

import org.junit.Test;

/**
 * UPnP: the port is mapped on the gateway at start and unmapped at shutdown. Discovery multicasts,
 * so this runs only inside a private network namespace (.ci/run sets upnp.namespace there).
 */
public class UpnpTest {

	@Test
	public void portIsMappedAtStartAndUnmappedAtShutdown() throws Exception {
		assumeTrue("only inside a private network namespace", Boolean.getBoolean("upnp.namespace"));
		GatewayStandIn gateway = new GatewayStandIn();
		try {
			TestDaemon daemon = new TestDaemon("MapUPnP=2222:127.0.0.1");
			String mapping = "AddPortMapping 2222 TCP 127.0.0.1:" + daemon.port + " VirtualSSHD";
			waitFor(gateway, mapping);
			// The UPnP library's discovery listener takes a moment to close before it can search again.
			Thread.sleep(1000);
			daemon.stop();
			waitFor(gateway, "DeletePortMapping 2222 TCP");
		} finally {
			gateway.stop();
		}
	}

	private static void waitFor(GatewayStandIn gateway, String request) throws InterruptedException {
		for (int i = 0; i < 300 && !gateway.requests.contains(request); i++) {
			Thread.sleep(100);
		}
		assertTrue(gateway.requests + " lacks " + request, gateway.requests.contains(request));
	}
}
