/*
 * Groups three string constants that share one base name, so other code can refer to them by
 * constant.
 */
package com.sshtools.virtualsshd;

public interface ChannelNames {

    public final static String API = "VirtualSSHD";
    public final static String FILE_AUTHENTICATION_PROVIDER = "VirtualSSHD-FileAuthenticationProvider";
    public final static String STATUS = "VirtualSSHD-ClientRPC";
}
