/* Stand-in for the SSH library's event listener. */
package com.maverick.events;

public interface EventListener {

	void processEvent(Event evt);
}
