/* Stand-in for the SSH library's component manager: which optional algorithms are enabled. */
package com.sshtools.components;

public abstract class ComponentManager<T> {

	private boolean noneCipher;
	private boolean noneMac;

	public void setEnableNoneCipher(boolean noneCipher) {
		this.noneCipher = noneCipher;
	}

	public void setEnableNoneMac(boolean noneMac) {
		this.noneMac = noneMac;
	}

	public boolean isNoneCipherEnabled() {
		return noneCipher;
	}
}
