/*
 * Stand-in for the SSH library's list of supported algorithms of one kind, in preference order.
 */
package com.sshtools.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComponentFactory {

	private final List<String> names = new ArrayList<String>();

	public ComponentFactory(List<String> names) {
		this.names.addAll(names);
	}

	/** The names, comma separated, with preferred first when it is one of them. */
	public String list(String preferred) {
		List<String> l = new ArrayList<String>(names);
		if (l.remove(preferred)) {
			l.add(0, preferred);
		}
		return String.join(",", l);
	}

	public void removeAllBut(String commaSeparated) {
		names.retainAll(Arrays.asList(commaSeparated.split(",")));
	}

	public void setPreferred(String name) throws SshException {
		if (!names.remove(name)) {
			throw new SshException(name + " is not supported");
		}
		names.add(0, name);
	}

	public List<String> getNames() {
		return names;
	}
}
