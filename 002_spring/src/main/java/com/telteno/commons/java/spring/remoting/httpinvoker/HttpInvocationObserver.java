/*
 * Hook that performs each request; the executor routes every call through it, so an implementation
 * can act around the exchange.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;

public interface HttpInvocationObserver {
	<T> T executeRequest(HttpClient client, HttpUriRequest request, ResponseHandler<T> responseHandler) throws IOException;
}
