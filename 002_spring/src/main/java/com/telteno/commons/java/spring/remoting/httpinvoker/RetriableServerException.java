/*
 * Wraps a server-side failure whose cause chain contains a transient data-access error.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

public class RetriableServerException extends RuntimeException {

	private static final long serialVersionUID = 6936689664132696496L;

	RetriableServerException(Throwable cause) {
		super(cause);
	}

}
