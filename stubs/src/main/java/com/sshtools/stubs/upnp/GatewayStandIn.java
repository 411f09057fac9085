/*
 * Plain stand-in for an internet gateway device (a router): answers SSDP discovery, serves its
 * device and service descriptions over HTTP, and accepts AddPortMapping and DeletePortMapping,
 * recording each request. Run it only inside a private network namespace: discovery multicasts.
 */
package com.sshtools.stubs.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A daemon thread reads M-SEARCH datagrams from the multicast group joined on lo and, 300 ms
 * later, answers each one that names the gateway or ssdp:all from a separate loopback socket, with
 * LOCATION at the HTTP server's ephemeral port. The description nests the gateway, a WAN device
 * and a WAN connection device whose WANIPConnection service posts to /control. There each argument
 * is pulled out by a regular expression and the request line is appended to requests. stop closes
 * both sockets, which ends the discovery loop, and then stops the server.
 */
public class GatewayStandIn {

	private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
	private static final String WANIP = "urn:schemas-upnp-org:service:WANIPConnection:1";

	/** "AddPortMapping EXTERNALPORT PROTOCOL CLIENT:PORT DESCRIPTION" or "DeletePortMapping EXTERNALPORT PROTOCOL". */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer http;
	private final MulticastSocket ssdp;
	/** Answers go out from 127.0.0.1, the host of LOCATION, which discovery checks against the sender. */
	private final DatagramSocket answers = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));

	public GatewayStandIn() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/desc.xml", x -> reply(x, description()));
		http.createContext("/wanip.xml", x -> reply(x, scpd()));
		http.createContext("/common.xml", x -> reply(x, "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><actionList/><serviceStateTable/></scpd>"));
		http.createContext("/control", this::control);
		http.start();
		ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900), NetworkInterface.getByName("lo"));
		Thread t = new Thread(this::discovery, "SSDP");
		t.setDaemon(true);
		t.start();
	}

	private void discovery() {
		byte[] buf = new byte[2048];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ssdp.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
				if (msg.startsWith("M-SEARCH") && (msg.contains(IGD) || msg.contains("ssdp:all"))) {
					byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
							+ http.getAddress().getPort() + "/desc.xml\r\nSERVER: Linux UPnP/1.0 GatewayStandIn/1.0\r\nST: " + IGD
							+ "\r\nUSN: uuid:gateway-stand-in::" + IGD + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
					// Devices answer after a delay (up to MX seconds); the searcher's listener is ready by then.
					Thread.sleep(300);
					answers.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
				}
			} catch (IOException | InterruptedException e) {
				return;
			}
		}
	}

	private void control(HttpExchange x) throws IOException {
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Unlike a real gateway, which answers an action it does not know with a SOAP fault, any
		// body without DeletePortMapping is taken as AddPortMapping and answered with success.
		String action = body.contains("DeletePortMapping") ? "DeletePortMapping" : "AddPortMapping";
		String request = action + " " + arg(body, "NewExternalPort") + " " + arg(body, "NewProtocol");
		if (action.equals("AddPortMapping")) {
			request += " " + arg(body, "NewInternalClient") + ":" + arg(body, "NewInternalPort") + " " + arg(body, "NewPortMappingDescription");
		}
		requests.add(request);
		System.out.println("Gateway: " + request);
		reply(x, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\"" + WANIP
				+ "\"/></s:Body></s:Envelope>");
	}

	private static String arg(String body, String name) {
		Matcher m = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(body);
		return m.find() ? m.group(1) : "";
	}

	private static void reply(HttpExchange x, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		x.sendResponseHeaders(200, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	private static String device(String type, String name, String services, String children) {
		return "<device><deviceType>" + type + "</deviceType><friendlyName>" + name + "</friendlyName>"
				+ "<manufacturer>VirtualSSHD</manufacturer><modelName>Gateway stand-in</modelName><UDN>uuid:" + name.replace(' ', '-')
				+ "</UDN><serviceList>" + services + "</serviceList>" + (children.isEmpty() ? "" : "<deviceList>" + children + "</deviceList>")
				+ "</device>";
	}

	private static String service(String type, String id, String scpd) {
		return "<service><serviceType>" + type + "</serviceType><serviceId>" + id + "</serviceId><SCPDURL>" + scpd
				+ "</SCPDURL><controlURL>/control</controlURL><eventSubURL>/events</eventSubURL></service>";
	}

	private String description() {
		String connection = device("urn:schemas-upnp-org:device:WANConnectionDevice:1", "WAN connection",
				service(WANIP, "urn:upnp-org:serviceId:WANIPConn1", "/wanip.xml"), "");
		String wan = device("urn:schemas-upnp-org:device:WANDevice:1", "WAN device",
				service("urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1", "urn:upnp-org:serviceId:WANCommonIFC1", "/common.xml"),
				connection);
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor>"
				+ "</specVersion><URLBase>http://127.0.0.1:" + http.getAddress().getPort() + "</URLBase>" + device(IGD, "Gateway", "", wan)
				+ "</root>";
	}

	private static String argument(String name, String variable) {
		return "<argument><name>" + name + "</name><direction>in</direction><relatedStateVariable>" + variable
				+ "</relatedStateVariable></argument>";
	}

	private static String variable(String name, String type) {
		return "<stateVariable sendEvents=\"no\"><name>" + name + "</name><dataType>" + type + "</dataType></stateVariable>";
	}

	private static String scpd() {
		String key = argument("NewRemoteHost", "RemoteHost") + argument("NewExternalPort", "ExternalPort")
				+ argument("NewProtocol", "PortMappingProtocol");
		return "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor>"
				+ "</specVersion><actionList><action><name>AddPortMapping</name><argumentList>" + key
				+ argument("NewInternalPort", "InternalPort") + argument("NewInternalClient", "InternalClient")
				+ argument("NewEnabled", "PortMappingEnabled") + argument("NewPortMappingDescription", "PortMappingDescription")
				+ argument("NewLeaseDuration", "PortMappingLeaseDuration") + "</argumentList></action>"
				+ "<action><name>DeletePortMapping</name><argumentList>" + key + "</argumentList></action></actionList>"
				+ "<serviceStateTable>" + variable("RemoteHost", "string") + variable("ExternalPort", "ui2")
				+ variable("PortMappingProtocol", "string") + variable("InternalPort", "ui2") + variable("InternalClient", "string")
				+ variable("PortMappingEnabled", "boolean") + variable("PortMappingDescription", "string")
				+ variable("PortMappingLeaseDuration", "ui4") + "</serviceStateTable></scpd>";
	}

	public void stop() {
		ssdp.close();
		answers.close();
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new GatewayStandIn();
		System.out.println("Gateway stand-in answering discovery on lo");
		Thread.sleep(Long.MAX_VALUE);
	}
}
