package com.sshtools.virtualsshd.common.api;

/**
 * A configuration property definition: its name, default value and description.
 */
public class Property<T> {

	private final String name;
	private final T defaultValue;
	private final String description;

	public Property(String name, T defaultValue, String description) {
		this.name = name;
		this.defaultValue = defaultValue;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public T getDefaultValue() {
		return defaultValue;
	}
}
