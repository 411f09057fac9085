/*
 * Stand-in for the SSH library's event service: delivers each event to the global listeners and to
 * the keyed listeners whose key starts the firing thread's name.
 */
package com.sshtools.server.events;

import com.maverick.events.Event;
import com.maverick.events.EventListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventServiceImplementation {

	private static final Log LOG = LogFactory.getLog(EventServiceImplementation.class);
	private static EventServiceImplementation instance = new EventServiceImplementation();

	protected List<EventListener> globalListeners = new CopyOnWriteArrayList<EventListener>();
	protected Map<String, EventListener> keyedListeners = new ConcurrentHashMap<String, EventListener>();

	public static EventServiceImplementation getInstance() {
		return instance;
	}

	public static void setInstance(EventServiceImplementation service) {
		instance = service;
	}

	public void addListener(EventListener listener) {
		globalListeners.add(listener);
	}

	public void fireEvent(Event evt) {
		for (EventListener l : globalListeners) {
			deliver(l, evt);
		}
		String thread = Thread.currentThread().getName();
		for (Map.Entry<String, EventListener> en : keyedListeners.entrySet()) {
			if (thread.startsWith(en.getKey())) {
				deliver(en.getValue(), evt);
			}
		}
	}

	private void deliver(EventListener l, Event evt) {
		try {
			l.processEvent(evt);
		} catch (RuntimeException e) {
			LOG.error("Event listener failed on " + evt, e);
		}
	}
}
