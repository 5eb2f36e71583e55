package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The serialized invocation together with the streams that are sent up to and filled down from the server.
 */
final class ByteArrayOutputStreamWithStreams extends ByteArrayOutputStream {

	/**
	 * Held as given, not copied; its content goes up to the server after the invocation.
	 */
	private final InputStream inputStream;

	/**
	 * Filled with what the server sends down.
	 */
	private final OutputStream outputStream;

	ByteArrayOutputStreamWithStreams(InputStream inputStream, OutputStream outputStream) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

}
