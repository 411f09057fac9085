package com.sshtools.virtualsshd;

/**
 * A configuration property definition of the daemon: the API's Property under this package.
 */
public class Property<T> extends com.sshtools.virtualsshd.common.api.Property<T> {

	public Property(String name, T defaultValue, String description) {
		super(name, defaultValue, description);
	}
}
