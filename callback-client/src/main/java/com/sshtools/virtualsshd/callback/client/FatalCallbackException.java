/*
 * IOException subtype that adds no state, passing the message and cause to its parent through four
 * constructors.
 */
package com.sshtools.virtualsshd.callback.client;

import java.io.IOException;

public class FatalCallbackException extends IOException {

	public FatalCallbackException() {
	}

	public FatalCallbackException(String message, Throwable cause) {
		super(message, cause);
	}

	public FatalCallbackException(String message) {
		super(message);
	}

	public FatalCallbackException(Throwable cause) {
		super(cause);
	}

}
