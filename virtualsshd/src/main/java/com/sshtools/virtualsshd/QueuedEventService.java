/*
 * Delivers server events asynchronously: fireEvent queues each event on one background thread,
 * which hands it to the inherited dispatch, so listeners receive events in firing order and off
 * the caller's thread. The constructor installs the new object as the shared event service
 * instance. Listener changes go to the inherited global and keyed collections under a private
 * lock.
 */
package com.sshtools.virtualsshd;

import com.maverick.events.Event;
import com.maverick.events.EventListener;
import com.sshtools.server.events.EventServiceImplementation;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class QueuedEventService extends EventServiceImplementation {

    private Executor executor;
    private Object lock = new Object();

    public QueuedEventService() {
        executor = Executors.newSingleThreadExecutor();
        EventServiceImplementation.setInstance(this);
    }

    public void addListener(String threadPrefix, EventListener listener) {
        synchronized (lock) {
            // A blank or whitespace-only prefix registers the listener globally; otherwise it is
            // keyed by the trimmed prefix, which is how removeListener(String) finds it.
            if (threadPrefix.trim().equals("")) {
                globalListeners.add(listener);
            } else {
                keyedListeners.put(threadPrefix.trim(), listener);
            }
        }
    }

    public void removeListener(String threadPrefix) {
        synchronized (lock) {
            keyedListeners.remove(threadPrefix.trim());
        }
    }

    public void addListener(EventListener listener) {
        synchronized (lock) {
            globalListeners.add(listener);
        }
    }

    public void removeListener(EventListener listener) {
        synchronized (lock) {
            globalListeners.remove(listener);
        }
    }

    @Override
    public void fireEvent(final Event evt) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                superFireEvent(evt);
            }
        });
    }

    /**
     * Runs the inherited dispatch; calling fireEvent from the queued task instead would requeue
     * the event forever.
     */
    void superFireEvent(Event evt) {
        super.fireEvent(evt);
    }
}
