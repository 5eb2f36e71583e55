/*
 * Lets an HttpCore chunked writer target a plain output stream. flush here only empties the
 * internal buffer into that stream and does not flush the stream itself.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.impl.io.AbstractSessionOutputBuffer;
import org.apache.http.params.BasicHttpParams;

public class OutputStreamAsSessionOutputBufferAdapter extends AbstractSessionOutputBuffer {

	public OutputStreamAsSessionOutputBufferAdapter(OutputStream outputStream, int bufferSize) {
		this.init(outputStream, bufferSize, new BasicHttpParams());
	}

	@Override
	public void flush() throws IOException {
		this.flushBuffer();
	}

}
