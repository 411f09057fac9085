/* Stand-in for the SSH library's event: an id and named attributes, fired through EventServiceImplementation. */
package com.maverick.events;

import java.util.HashMap;
import java.util.Map;

public class Event {

	private final Object source;
	private final int id;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public Event(Object source, int id) {
		this.source = source;
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Event addAttribute(String name, Object value) {
		attributes.put(name, value);
		return this;
	}

	@Override
	public String toString() {
		return "Event " + id + " from " + source + " " + attributes;
	}
}
