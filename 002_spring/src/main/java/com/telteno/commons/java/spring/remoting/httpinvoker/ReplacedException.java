/*
 * Unchecked exception carrying another exception's class name, message and stack trace, e.g. the
 * message "foo.BarException: timeout"; the cause is set only when the original had one
 * initialized.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.util.Arrays;

public class ReplacedException extends RuntimeException {
	private static final long serialVersionUID = -1093651954126880791L;

	ReplacedException(Throwable replacementFor, boolean causeInitialized, Throwable cause, Throwable[] suppressed) {
		super(replacementFor.getClass().getName() + ": " + replacementFor.getMessage());
		if (causeInitialized) {
			initCause(cause);
		}
		Arrays.stream(suppressed).forEach(this::addSuppressed);
		setStackTrace(replacementFor.getStackTrace());
	}
}
