/*
 * Runs an SSH daemon. At startup it reads a configuration directory named on the command line,
 * sets up logging and builds the server context factory, then listens on the configured interface
 * and port. During configure it loads plugin classes listed in class path resources and registers
 * itself for server events. On start it can ask the first UPnP gateway found to forward an
 * external port to the listening address, and on shutdown it removes that mapping and stops the
 * plugins. Event handling counts open shell and SFTP sessions per connection in a shared tracker,
 * so fstab entries are mounted when a connection's first session opens and unmounted when its last
 * one closes.
 */
package com.sshtools.virtualsshd;

import com.maverick.events.Event;
import com.maverick.events.EventListener;
import com.sshtools.common.Connection;
import com.sshtools.common.ListeningInterface;
import com.sshtools.components.SshException;
import com.sshtools.server.PermissionDeniedException;
import com.sshtools.server.SshServerContext;
import com.sshtools.server.SshTransportFactory;
import com.sshtools.server.components.jce.JCEServerComponentManager;
import com.sshtools.server.engine.DaemonContext;
import com.sshtools.server.engine.SshDaemon;
import com.sshtools.server.events.EventServiceImplementation;
import com.sshtools.server.fs.VirtualFileFactory;
import com.sshtools.server.mina.MinaSocketTransport;
import com.sshtools.server.sftp.AbstractFileSystem;
import com.sshtools.server.vshell.VirtualProcess;
import com.sshtools.virtualsshd.vfs.ConsoleAuthenticator;
import com.sshtools.virtualsshd.vfs.Fstab;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualSSHD extends SshDaemon implements EventListener {

	/**
	 * How long to wait (in milliseconds) for UPNP discovery to timeout
	 */
	private static final int DISCOVERY_TIMEOUT = 5000;

	/**
	 * Get logger
	 */
	static Logger log = LoggerFactory.getLogger(VirtualSSHD.class);

	/**
	 * Each constructor sets this, so it refers to the daemon built most recently, and it is null
	 * until one is built.
	 */
	private static VirtualSSHD instance;
	protected VirtualConfiguration config;
	/**
	 * The path is relative to the working directory unless the -c option replaces it, and it must
	 * be settled before afterPropertiesSet reads it.
	 */
	private File configDir = new File("conf");
	/**
	 * This is non-null only after mapUpnp has chosen an address, and onShutdown uses it to decide
	 * whether a mapping exists and which external port to delete.
	 */
	private InetSocketAddress mappedAddress;
	private List<Plugin> plugins = new ArrayList<Plugin>();
	/**
	 * This holds the per-connection count of open sessions and is shared by the shell and SFTP
	 * branches of processEvent.
	 */
	private ConnectionTrackingHelper sessions = new ConnectionTrackingHelper();

	/**
	 * Fstabs for shell processes, keyed by connection; an entry is added on the connection's first
	 * session and removed when its count returns to zero.
	 */
	private Map<Connection<SshServerContext>, Fstab> sessionFstabs = new HashMap<Connection<SshServerContext>, Fstab>();
	/**
	 * Fstabs mounted when an SFTP file system opens, using the same keying and lifetime as the
	 * shell map.
	 */
	private Map<Connection<SshServerContext>, Fstab> sftpFstabs = new HashMap<Connection<SshServerContext>, Fstab>();

	public VirtualSSHD() {
		super(new MinaSocketTransport());
		instance = this;
	}

	public VirtualSSHD(SshTransportFactory transportFactory) {
		super(transportFactory);
		instance = this;
	}

	public VirtualConfiguration getConfiguration() {
		return config;
	}

	public static final VirtualSSHD getInstance() {
		return instance;
	}

	/**
	 * start calls this after configureFromCommandLine has fixed configDir and before startup, so
	 * the context factory is built from the loaded configuration.
	 */
	public void afterPropertiesSet() throws ConfigurationException {

		config = new VirtualConfiguration(configDir);

		try {
			setContextFactory(createContextFactory(config));
		} catch (Exception e) {
			// Any failure while building the factory is rethrown as a ConfigurationException that
			// keeps the cause.
			throw new ConfigurationException(
					"Error creating virtual context factory", e);
		}
	}

	@Override
	protected void configure(DaemonContext context) throws IOException {

		try {
			if (log.isInfoEnabled())
				log.info("Configuring Virtual SSHD");
			// Interfaces are added first, and any failure aborts configuration as an IOException,
			// so no plugins load in that case.
			configureInterfaces(context);
		} catch (Exception ex) {
			throw new IOException(ex);
		}

		// Load plugins
		try {
			// Every resource with this name on the class path is read, so each jar can contribute
			// its own plugin list.
			Enumeration<URL> e = getClass().getClassLoader().getResources(
					"META-INF/virtualsshd-plugins.properties");
			while (e.hasMoreElements()) {
				URL url = e.nextElement();
				log.info("Loading plugins from " + url);
				InputStream in = url.openStream();
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					String line = null;
					// Each line is taken as one class name. A line that fails to load,
					// instantiate, cast or start, a blank one included, is logged and skipped, and
					// only started plugins join the list stopped on shutdown.
					while ((line = reader.readLine()) != null) {
						try {
							String pluginClassname = line.trim();
							log.info("Loading plugin " + pluginClassname);
							Plugin plugin = (Plugin) getClass().getClassLoader()
									.loadClass(pluginClassname).newInstance();
							plugin.start();
							plugins.add(plugin);
						} catch (Exception ex) {
							log.error("Failed to load plugin.", ex);
						}
					}
				} finally {
					// The stream is closed even when reading fails, but an IOException from
					// opening or reading ends loading of all remaining resources.
					in.close();
				}
			}
		} catch (IOException ioe) {
			log.error("Failed to load command extensions.");
		}

		// Listen for session events to mount and unmount fstab entries
		new QueuedEventService();
		EventServiceImplementation.getInstance().addListener(this);
	}

	protected void configureInterfaces(DaemonContext context) throws IOException {

		// Binds the single address and port named by the ListeningInterface and Port settings.
		context.addListeningInterface(config.getString("ListeningInterface"),
				config.getInt("Port"));

	}

	@Override
	public void onStart() throws IOException {
		// Try to map port using UPnP so it is accessible from external
		// interface
		try {
			// Mapping failures are logged and do not stop the server from starting.
			mapUpnp();
		} catch (Exception e) {
			log.error("Failed to map UPnP ports.", e);
		}
	}

	public void onShutdown() {

		try {
			// A mapping is removed only if mapUpnp recorded one, and the field is cleared so a
			// second shutdown does not try again.
			if (mappedAddress != null) {
				unmapUpnp();
				mappedAddress = null;
			}

			// Plugins are stopped only if unmapping did not throw, and a failure in either place
			// is logged with the same message.
			for (Plugin plugin : plugins) {
				plugin.stop();
			}

		} catch (Exception e) {
			log.error("Failed to unmap UPnP ports.", e);
		}
	}

	/**
	 * Returns -1 when startup should continue, or 1 after printing help. The help option is only
	 * checked when -c is absent.
	 */
	private int configureFromCommandLine(Options options, CommandLine commandLine)
			throws ParseException, MalformedURLException {

		if (commandLine.hasOption('c')) {
			configDir = new File(commandLine.getOptionValue('c'));
			// A missing directory is reported as a parse error, so start aborts before any
			// configuration is read.
			if (!configDir.exists()) {
				throw new ParseException("Configuration directory " + configDir
						+ " does not exist.");
			}
		} else if (commandLine.hasOption('h')) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(getClass().getName(), options);
			return 1;
		}

		// Logging
		URL log4jconfigurationLocation = getClass().getResource(
				"/default-log4j.properties");
		File userLogConfigurationFile = new File(configDir,
				"log4j.properties");

		// A log4j.properties file inside the configuration directory replaces the bundled default.
		if (userLogConfigurationFile.exists()) {
			log4jconfigurationLocation = userLogConfigurationFile.toURI()
					.toURL();
		}

		PropertyConfigurator.configure(log4jconfigurationLocation);

		return -1;
	}

	private void buildCLIOptions(Options options) {

		options.addOption(new Option("c", "config", true,
				"Location of configuration files"));

		options.addOption(new Option("h", "help", false, "Display help"));
	}

	/**
	 * Gateways are discovered again instead of reusing the one used for mapping, and the TCP
	 * mapping for the recorded external port is deleted.
	 */
	private void unmapUpnp() throws IOException, UPNPResponseException {
		InternetGatewayDevice[] IGDs = InternetGatewayDevice
				.getDevices(DISCOVERY_TIMEOUT);
		if (IGDs != null) {
			// use the first device found
			InternetGatewayDevice testIGD = IGDs[0];
			log.info("Found device "
					+ testIGD.getIGDRootDevice().modelName);

			boolean unmapped = testIGD.deletePortMapping(null,
					mappedAddress.getPort(), "TCP");
			if (unmapped) {
				log.info("Port " + mappedAddress.getPort() + " unmapped");
			} else {
				log.warn("Failed to unmap UPnP port mapping on shutdown");
			}
		}
	}

	private void mapUpnp() throws IOException, UPNPResponseException {
		// Off skips mapping and Auto only picks a local address. Any other value is read as
		// port:host, where either part may be empty.
		String option = config.getString("MapUPnP");
		if (!option.equalsIgnoreCase("Off")) {

			// We want to see what devices (if any) support UPnP. We can
			// use this to attempt to map our SSH port to an external
			// interface.
			InternetGatewayDevice[] IGDs = InternetGatewayDevice
					.getDevices(DISCOVERY_TIMEOUT);
			if (IGDs != null) {
				// use the first device found
				InternetGatewayDevice testIGD = IGDs[0];
				log.info("Found device "
						+ testIGD.getIGDRootDevice().modelName);

				// Get the available interfaces we can try to bind to and
				// map with
				for (ListeningInterface l : getDaemonContext()
						.getListeningInterfaces()) {

					if (l.getAddressToBind() instanceof InetSocketAddress) {
						InetSocketAddress addr = (InetSocketAddress) l
								.getAddressToBind();

						// see if we need to find a different local address
						// int matching another address we have
						String[] arr = option.split(":", -1);
						if (option.equalsIgnoreCase("Auto")
								|| (arr.length == 2 && arr[1].length() == 0)) {
							log.info("Looking for best address to use");
							// The search runs only when the socket is bound to the wildcard
							// address, so a specific bound address is kept.
							if (addr.getAddress().isAnyLocalAddress()) {
								addr = getBestAddress(addr);
							}
						}

						if (!option.equalsIgnoreCase("Auto")) {
							// Work out the address and port to map
							int p = addr.getPort();
							InetAddress a = addr.getAddress();

							// For example, "2222:" on a socket bound to the wildcard on port 22
							// first finds a local address, then uses 2222 as the external port
							// with that address.
							if (arr[0].length() != 0)
								p = Integer.parseInt(arr[0]);
							if (arr.length > 1 && arr[1].length() != 0) {
								a = InetAddress.getByName(arr[1]);
							}
							addr = new InetSocketAddress(a, p);
						}

						// A wildcard address cannot be forwarded to, so that interface is skipped.
						// The first interface that yields a concrete address is mapped and the
						// method returns whether or not the gateway accepted it.
						if (!addr.getAddress().isAnyLocalAddress()) {
							// This is recorded before the gateway call, so onShutdown tries to
							// delete the mapping even if adding it failed.
							this.mappedAddress = addr;
							// The internal port is always the configured Port, not the port of the
							// address chosen above.
							log.info("Will map external port " + addr.getPort()
									+ " to " + addr.getAddress() + ":"
									+ config.getInt("Port"));
							// Map it
							boolean mapped = testIGD.addPortMapping(
									"VirtualSSHD",
									"TCP",
									null,
									addr.getPort(),
									addr.getAddress().getHostAddress(),
									config.getInt("Port"), 0);
							if (mapped) {
								log.info("Port " + addr.getPort() + " mapped to "
										+ addr.getAddress() + ":"
										+ config.getInt("Port"));
							} else {
								log.warn("Failed to map " + addr.getPort()
										+ " to " + addr.getAddress() + ":"
										+ config.getInt("Port"));
							}
							return;
						} else {
							log.info("   " + addr.getAddress()
									+ " is a local address, skipping");
						}

					}
				}

				log.warn("Could not find any suitable listenings interfaces to map UPnP");
			}
		}
	}

	/**
	 * Interfaces are scanned in enumeration order, and the scan stops at the first that is up, not
	 * loopback, and has an address of the same class as the bound one. Within that interface the
	 * last matching address wins, because the inner loop does not break. If nothing qualifies, the
	 * original address is returned, and the port is always kept.
	 */
	private InetSocketAddress getBestAddress(InetSocketAddress addr)
			throws SocketException {
		Enumeration<NetworkInterface> networkIfs = NetworkInterface
				.getNetworkInterfaces();
		while (networkIfs.hasMoreElements()) {
			NetworkInterface networkIf = networkIfs.nextElement();
			if (!networkIf.isLoopback() && networkIf.isUp()) {
				log.info("Found a non-loopback address");
				boolean found = false;
				for (InterfaceAddress a : networkIf.getInterfaceAddresses()) {
					if (a.getAddress().getClass()
							.equals(addr.getAddress().getClass())) {
						log.info("Found address that is of same class");
						addr = new InetSocketAddress(a.getAddress(), addr.getPort());
						found = true;
					}
				}
				if (found) {
					break;
				}
			}
		}
		return addr;
	}

	public static void main(String[] args) throws Exception {
		VirtualSSHD sshd = new VirtualSSHD();
		start(args, sshd);
	}

	/**
	 * Order matters: options are parsed, configDir and logging are set, then the configuration is
	 * loaded and the daemon started.
	 */
	protected static void start(String[] args, VirtualSSHD sshd)
			throws ParseException, MalformedURLException,
			ConfigurationException, IOException, InterruptedException {
		Options options = new Options();
		sshd.buildCLIOptions(options);

		CommandLineParser parser = new PosixParser();
		CommandLine commandLine = parser.parse(options, args);

		int returnValue = sshd.configureFromCommandLine(options, commandLine);
		if (returnValue != -1) {
			// Only the help path reaches this line, and it exits with status 1.
			System.exit(returnValue);
		}

		Thread.currentThread().setName("Main");
		sshd.afterPropertiesSet();
		sshd.startup();

		// This keeps the main thread from returning after startup.
		while (true) {
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	/**
	 * This hook can be overridden. The factory receives the loaded configuration and a JCE-based
	 * component manager.
	 */
	protected VirtualSSHDContextFactory createContextFactory(
			VirtualConfiguration config) throws IOException, SshException {
		return new VirtualSSHDContextFactory(config,
				new JCEServerComponentManager());
	}

	/**
	 * Only the event that takes a connection's count from zero mounts the fstab, and the event
	 * that brings it back to zero unmounts it. Shell processes keep their fstab in sessionFstabs
	 * and SFTP sessions in sftpFstabs; the last session unmounts whichever was kept.
	 */
	public void processEvent(Event evt) {
		// In this shell process branch the connection comes from the PROCESS attribute, and
		// mounting authenticates through that process's console.
		if (evt.getId() == 10301) {
			final VirtualProcess process = (VirtualProcess) evt
					.getAttribute("PROCESS");
			boolean mount = sessions.increaseCount(process
					.getConnection());
			if (mount) {
				try {
					try {
						UserAuthenticator userAuthenticator = new ConsoleAuthenticator(
								process.getConsole());
						Fstab fstab = new Fstab(userAuthenticator,
								process.getConnection());
						fstab.mountAll();
						sessionFstabs.put(process.getConnection(), fstab);
					} catch (PermissionDeniedException e) {
						// A refused mount is shown on the user's console instead of being logged,
						// and no fstab is stored for the connection.
						process.getConsole().printStringNewline(e.getMessage());
					}
				} catch (IOException e) {
					log.error("Failed to mount from fstab.", e);
				}
			}
		} else if (evt.getId() == 10302) {
			// When a shell process closes and the count reaches zero, the shell fstab is
			// unmounted, or the SFTP one if no shell fstab exists.
			final VirtualProcess process = (VirtualProcess) evt
					.getAttribute("PROCESS");
			int count = sessions.decrease(process
					.getConnection());
			if (count == 0) {
				try {
					try {
						Fstab fstab = sessionFstabs.get(process.getConnection());
						if(fstab==null)
							fstab = sftpFstabs.get(process.getConnection());
						if(fstab!=null)
							fstab.unmountAll();
					} catch (PermissionDeniedException e) {
						process.getConsole().printStringNewline(e.getMessage());
					}
				} catch (IOException e) {
					log.error("Failed to mount from fstab.", e);
				}
				
				// Entries are dropped even when unmounting failed, so the connection's next first
				// session mounts afresh.
				sessionFstabs.remove(process.getConnection());
				sftpFstabs.remove(process.getConnection());
				sessions.remove(process.getConnection());
			}

		} else if (evt.getId() == 10022) {
			@SuppressWarnings("unchecked")
			final Connection<SshServerContext> conx = (Connection<SshServerContext>) evt
					.getAttribute("CONNECTION");
			// The SFTP fstab mounts into the file factory of the file system carried by the event,
			// and any mount failure is only logged.
			AbstractFileSystem fs = (AbstractFileSystem) evt
					.getAttribute("NFS");
			VirtualFileFactory vff = (VirtualFileFactory) fs.getFileFactory();
			boolean mount = sessions.increaseCount(conx);
			
			if (mount) {
				try {
					Fstab fstab = new Fstab("",
							null, conx, vff);
					fstab.mountAll();
					sftpFstabs.put(conx, fstab);
				} catch (Exception e) {
					log.error("Failed to mount from fstab.", e);
				}
			}
		} else if (evt.getId() == 10031) {
			@SuppressWarnings("unchecked")
			final Connection<SshServerContext> conx  = (Connection<SshServerContext>) evt
					.getAttribute("CONNECTION");
			// At zero the SFTP fstab is checked before the shell one, the reverse of the
			// shell-close branch, and both maps and the count are cleared either way.
			int count = sessions.decrease(conx);
			if (count == 0) {
				synchronized (sftpFstabs) {
					try {
						if (sftpFstabs.containsKey(conx))
							sftpFstabs.get(conx).unmountAll();
						else if (sessionFstabs.containsKey(conx))
							sessionFstabs.get(conx).unmountAll();
					} catch (Exception e) {
						log.error("Failed to mount from fstab.", e);
					}
				}
				sftpFstabs.remove(conx);
				sessionFstabs.remove(conx);
				sessions.remove(conx);
			}
		}
	}
}
