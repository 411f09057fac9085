/*
 * Builds the server's channel factory. On construction it reads every
 * META-INF/virtualsshd-channels.properties resource on the class path and registers each key as a
 * channel name mapped to the class its value names, then adds one fixed public key subsystem.
 */
package com.sshtools.virtualsshd;

import com.sshtools.server.PublicKeySubsystem;
import com.sshtools.server.ServerChannel;
import com.sshtools.server.vshell.ShellCommandFactory;
import com.sshtools.server.vshell.VirtualChannelFactory;
import com.sshtools.server.vshell.VirtualProcessFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VirtualSSHDChannelFactory extends VirtualChannelFactory {

    private static Log log = LogFactory.getLog(VirtualSSHDChannelFactory.class);
    
    public VirtualSSHDChannelFactory(ShellCommandFactory commandFactory,
			VirtualProcessFactory processFactory) {
        super(commandFactory, processFactory);
        
        // Load channels
        try {
            Enumeration<URL> e = getClass().getClassLoader().getResources("META-INF/virtualsshd-channels.properties");
            while(e.hasMoreElements()) {
                InputStream in = e.nextElement().openStream();
                Properties p = new Properties();
                try {
                	// The stream is closed whether or not loading succeeds. An IOException ends
                	// loading of later resources but keeps channels already added.
                	p.load(in);
                }
                finally {
                    in.close();
                }
                for(Object key : p.keySet()) {
                	try {
                		String clazz = p.getProperty((String)key);
                		log.info("Loading channel implementation " + clazz + " and assigning it to " + key);
                		// The cast is unchecked, so the class is not verified as a ServerChannel
                		// here, and a missing class only skips this entry.
                		Class<? extends ServerChannel> clz = (Class<? extends ServerChannel>) getClass().getClassLoader().loadClass(clazz);
                		add((String)key, clz);
                	}
                	catch(Exception ex) {
                		log.error("Failed to load command " + key + ". ", ex);
                	}
                }
            }
        }
        catch(IOException ioe) {
            log.error("Failed to load command extensions.");
        }
        
        // This subsystem is registered after the property-driven channels, whatever the resources
        // contained.
        subsystems.add("publickey@vandyke.com", PublicKeySubsystem.class);
    }
	
}
