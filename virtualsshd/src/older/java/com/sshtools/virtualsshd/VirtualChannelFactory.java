/*
 * A channel factory that wraps a DefaultChannelFactory and forwards every channel and subsystem
 * request to it. Before forwarding, it registers extra channel classes listed in property files on
 * the class path. initialize must run before createChannel or createSubsystem, because both read
 * the channelFactory field that initialize sets.
 */
package com.sshtools.virtualsshd;

import com.maverick.sshd.Channel;
import com.maverick.sshd.ChannelFactory;
import com.maverick.sshd.Connection;
import com.maverick.sshd.DefaultChannelFactory;
import com.maverick.sshd.PermissionDeniedException;
import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.Subsystem;
import com.maverick.sshd.UnsupportedChannelException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VirtualChannelFactory implements ChannelFactory {

	private static Log log = LogFactory.getLog(VirtualChannelFactory.class);
	
	DefaultChannelFactory channelFactory;
	
	public void initialize(DefaultChannelFactory channelFactory) {
		this.channelFactory = channelFactory;
	    Enumeration<URL> e;
	    try {
	    	// getResources returns every matching property file visible to this class loader, for
	    	// example one per jar, and each file is read in turn.
	    	e = getClass().getClassLoader().getResources(
	                "META-INF/virtualsshd-channels.properties");
	    	while (e.hasMoreElements()) {
	    		// An IOException while opening a stream ends the loop, so files later in the
	    		// enumeration are not read.
	    		InputStream in = e.nextElement().openStream();
	        	Properties p = new Properties();
	        	try {
	        		p.load(in);
	        	}
	        	finally {
	        		in.close();
	        	}
	        	// Each key is registered as a channel type on the wrapped factory. The class is
	        	// named by the key's value and loaded with this class's loader.
	        	for (Object key : p.keySet()) {
	        		try {
	        			channelFactory.add(key.toString(), getClass().getClassLoader().loadClass(p.getProperty((String) key)));
	        		} catch (Exception ex) {
	        			// A class that can't be loaded or added is logged and skipped, and the
	        			// remaining keys and files are still processed.
	        			log.error("Failed to load command " + key + ". ", ex);
	        		}
	        	}
	    	}
		} catch (IOException e1) {
			// This exception ends the scan. Classes registered before it stay registered.
			log.error("Failed to load command extensions.");
		}
	}

	public Channel createChannel(String channeltype, Connection con)
			throws UnsupportedChannelException, PermissionDeniedException {
		return channelFactory.createChannel(channeltype, con);
	}

	public Subsystem createSubsystem(String name, SessionChannel session)
			throws UnsupportedChannelException, PermissionDeniedException {
		return channelFactory.createSubsystem(name, session);
	}
	
}
