/*
 * Counts open sessions per server connection in a map, with every method synchronized on this
 * instance. increaseCount returns true only when a connection is first seen. decrease returns the
 * remaining count and drops the entry when it reaches zero. remove discards a connection whatever
 * its count.
 */
package com.sshtools.virtualsshd;

import com.sshtools.common.Connection;
import com.sshtools.server.SshServerContext;

import java.util.HashMap;
import java.util.Map;

public class ConnectionTrackingHelper {
    private Map<Connection<SshServerContext>, Integer> sessionCount = new HashMap<Connection<SshServerContext>, Integer>();

    public synchronized int decrease(Connection<SshServerContext> conx) {
        // The connection must have been counted first: an absent entry makes get return null, and
        // unboxing it throws NullPointerException.
        int count = sessionCount.get(conx);
        if (--count == 0) {
            sessionCount.remove(conx);
        } else {
            sessionCount.put(conx, count);
        }
        return count;
    }

    public synchronized boolean increaseCount(Connection<SshServerContext> conx) {
        boolean mount = false;
        if (!sessionCount.containsKey(conx)) {
            sessionCount.put(conx, 1);
            mount = true;
        } else {
            sessionCount.put(conx, sessionCount.get(conx) + 1);
        }
        return mount;
    }

    public synchronized void remove(Connection<SshServerContext> connection) {
        sessionCount.remove(connection);
    }
}
