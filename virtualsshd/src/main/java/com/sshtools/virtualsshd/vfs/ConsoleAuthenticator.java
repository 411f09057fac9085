/*
 * Gathers Commons VFS login credentials by prompting on a console. For each requested type, in the
 * order given, it reads a username line or a masked password line. It returns all collected values
 * together, leaving any other requested type unset.
 */
package com.sshtools.virtualsshd.vfs;

import com.sshtools.server.vshell.terminal.Console;

import java.io.IOException;

import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.UserAuthenticator;

public class ConsoleAuthenticator implements UserAuthenticator 
{
    /**
     * Shared by both prompts, so the password is read right after the username on the same
     * console.
     */
    private final Console term;

    /**
     * Constructor.
     * 
     * @param term The console from which the username and password are to be
     *            got.
     */
    public ConsoleAuthenticator(final Console term) 
    {
        this.term = term;
    }

    /**
     * @see UserAuthenticator#requestAuthentication
     */
    public UserAuthenticationData requestAuthentication(final UserAuthenticationData.Type[] types) 
    {
        final UserAuthenticationData data = new UserAuthenticationData();
        try 
        {
            for (final UserAuthenticationData.Type type : types) 
            {
                if (type.equals(UserAuthenticationData.USERNAME)) 
                {
                    data.setData(UserAuthenticationData.USERNAME, this.term.readLine("Username:").toCharArray());
                } 
                else if (type.equals(UserAuthenticationData.PASSWORD)) 
                {
                    // The second argument echoes '*' per typed character instead of the password
                    // itself.
                    data.setData(UserAuthenticationData.PASSWORD, this.term.readLine("Password:", Character.valueOf('*')).toCharArray());
                }
            }
            return data;
        } 
        catch (final IOException ioe) 
        {
            // Rewraps the read failure unchecked, since this interface method declares no checked
            // exceptions.
            throw new IllegalStateException("Failed to get username / password for VFS");
        }
    }
}
