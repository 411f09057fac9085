package com.sshtools.virtualsshd;

/** A plugin listed in the test classpath's META-INF/virtualsshd-plugins.properties. */
public class TestPlugin implements Plugin {

	static volatile boolean started, stopped;

	public void start() {
		started = true;
	}

	public void stop() {
		stopped = true;
	}
}
