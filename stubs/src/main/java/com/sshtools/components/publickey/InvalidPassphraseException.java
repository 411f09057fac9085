/* Stand-in for the SSH library's exception for a key file whose passphrase is wrong. */
package com.sshtools.components.publickey;

public class InvalidPassphraseException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPassphraseException(String message) {
		super(message);
	}
}
