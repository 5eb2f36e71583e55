/*
 * Observer that adds nothing: it runs the request directly on the given client with the given
 * handler. Because the constructor is private, every caller shares the one instance from the
 * static factory.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;

public class NullHttpInvocationObserver implements HttpInvocationObserver {

	private static final NullHttpInvocationObserver INSTANCE = new NullHttpInvocationObserver();

	public static NullHttpInvocationObserver nullHttpInvocationsActivityObserver() {
		return INSTANCE;
	}

	private NullHttpInvocationObserver() {
	}

	@Override
	public <T> T executeRequest(HttpClient httpClient, HttpUriRequest httpRequest, ResponseHandler<T> responseHandler) throws IOException {
		return httpClient.execute(httpRequest, responseHandler);
	}

}
