/*
 * Declares a start and stop lifecycle for pluggable components.
 */
package com.sshtools.virtualsshd;

public interface Plugin {

    public void start();

    public void stop();

}
