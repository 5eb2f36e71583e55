/*
 * Response exception fixed at status 401, raised by the request executor on 401 replies and caught
 * by it to refresh credentials and retry.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

public class HttpAuthenticationException extends HttpResponseException {
	private static final long serialVersionUID = 6115188430156272910L;

	public HttpAuthenticationException(String reason) {
		super(HttpStatus.SC_UNAUTHORIZED, reason);
	}
}
