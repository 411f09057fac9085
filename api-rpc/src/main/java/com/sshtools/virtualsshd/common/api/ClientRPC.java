/*
 * Client side of a JGroups group named VirtualSSHD that invokes server operations by method name
 * through an RpcDispatcher. getServers broadcasts locate and treats each responding member other
 * than itself as a server. The per-address methods make one remote call to one member and cast its
 * return value. The constructor connects the channel, and close releases it.
 */
package com.sshtools.virtualsshd.common.api;

import java.io.IOException;
import java.net.URL;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;

import org.jgroups.Address;
import org.jgroups.ChannelException;
import org.jgroups.JChannel;
import org.jgroups.blocks.Request;
import org.jgroups.blocks.RpcDispatcher;
import org.jgroups.util.RspList;

public class ClientRPC {

	private JChannel channel;
	private RpcDispatcher dispatcher;

	/**
	 * The dispatcher is attached before connect so it is listening as soon as the channel joins;
	 * servers must join the same group name to be reachable.
	 */
	public ClientRPC(URL configuration) throws ChannelException {    	
    	channel = new JChannel(configuration);    
        dispatcher = new RpcDispatcher(channel, null, null, new DummyRPC()); 
        channel.connect("VirtualSSHD");
    }

	/**
	 * Handler object given to the dispatcher, so calls arriving at this client run here; it
	 * answers locate with no result like any other member, which is why getServers removes the
	 * local address.
	 */
	class DummyRPC implements RPCAPI {

		public String getVersionInformation() {
			return null;
		}

		public boolean isStarted() {
			return false;
		}

		public void locate() {
		}

		public boolean restart() throws IOException {
			return false;
		}

		public void shutdown() {
		}

		public boolean startup() throws IOException {
			return false;
		}

		public java.util.Iterator<Principal> getUsers() {
			throw new UnsupportedOperationException();
		}

		public VirtualConfiguration getConfiguration() {
			return null;
		}
		
	}
    
    public boolean isOnline(Address address) {
    	return getServers().contains(address);
    }
    
    /**
     * Throws whatever the remote call throws; the result is unboxed from Boolean, so the remote
     * method must return a non-null value.
     */
    public boolean isStarted(Address address) throws Throwable {
    	return (Boolean) dispatcher.callRemoteMethod(address, "isStarted", new Object[0], new Class[0], Request.GET_ALL, 0);    			
    }
    
    public Collection<Address> getServers() {
    	
    	// A null destination list sends locate to all members, and GET_ALL collects a response
    	// from each, keyed by member address.
    	RspList response = dispatcher.callRemoteMethods(null, "locate", new Object[0], new Class[0], Request.GET_ALL, 0);
    	Iterator<Address> it = response.keySet().iterator();
    	while(it.hasNext()) {
    		Address res = it.next();
    		// Removing through the key-set iterator drops this client's own entry from the
    		// responses.
    		if(channel.getLocalAddress().equals(res)) {
    			it.remove();
    		}
    	}
    	
    	return response.keySet();
    }
    
    public VirtualConfiguration getConfiguration(Address address) throws Throwable {

    	return (VirtualConfiguration) dispatcher.callRemoteMethod(address, "getConfiguration", new Object[0], new Class[0], Request.GET_ALL, 0);
    }
    
    public Iterator<Principal> getUsers(Address address) throws Throwable {

    	return (Iterator<Principal>) dispatcher.callRemoteMethod(address, "getUsers", new Object[0], new Class[0], Request.GET_ALL, 0);
    }
    
    
    public String getVersionInformation(Address address) throws Throwable {

    	return (String) dispatcher.callRemoteMethod(address, "getVersionInformation", new Object[0], new Class[0], Request.GET_ALL, 0);
    }
    
    public boolean startup(Address address) throws Throwable {

    	return (Boolean) dispatcher.callRemoteMethod(address, "startup", new Object[0], new Class[0], Request.GET_ALL, 0);
    }
    
    public boolean restart(Address address) throws Throwable {

    	return (Boolean) dispatcher.callRemoteMethod(address, "restart", new Object[0], new Class[0], Request.GET_ALL, 0);
    }
    
    public void shutdown(Address address) throws Throwable {

    	dispatcher.callRemoteMethod(address, "shutdown", new Object[0], new Class[0], Request.GET_ALL, 0);
    }
    
    public boolean isConnected() {
    	return channel.isConnected();
    }

    /**
     * Leaves the group and releases the channel's sockets and threads.
     */
    public void close() {
    	channel.close();
    }

}
