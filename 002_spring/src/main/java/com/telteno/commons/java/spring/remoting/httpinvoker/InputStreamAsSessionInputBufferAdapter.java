package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.InputStream;

import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionInputBufferImpl;

/**
 * Lets HttpCore's chunked and identity readers parse a plain stream. The stream is bound in the
 * constructor, so the buffer is usable at once.
 */
public class InputStreamAsSessionInputBufferAdapter extends SessionInputBufferImpl {

	public InputStreamAsSessionInputBufferAdapter(InputStream inputStream, int bufferSize) {
		super(new HttpTransportMetricsImpl(), bufferSize);
		bind(inputStream);
	}

	/*
	 * Always reports data as available; reads go straight to the bound stream.
	 */
	@Override
	public boolean isDataAvailable(int timeout) {
		return true;
	}
}
