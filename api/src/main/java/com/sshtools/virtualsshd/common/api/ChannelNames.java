/*
 * Groups the string names of three channels as interface constants, so code referring to them
 * shares one spelling.
 */
package com.sshtools.virtualsshd.common.api;

public interface ChannelNames {

	public final static String STATUS = "VirtualSSHD-ClientRPC";
	public final static String FILE_AUTHENTICATION_PROVIDER = "VirtualSSHD-FileAuthenticationProvider";
	public final static String API = "VirtualSSHD";

}
