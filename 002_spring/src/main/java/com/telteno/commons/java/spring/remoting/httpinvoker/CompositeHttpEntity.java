/*
 * Joins several HTTP entities into one request body, written one after another in list order by
 * writeTo. The combined entity is repeatable only if every part is, and its length becomes unknown
 * as soon as any part's length is.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import com.telteno.common.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;

final class CompositeHttpEntity extends AbstractHttpEntity {

	private final List<? extends HttpEntity> entities;

	CompositeHttpEntity(List<? extends HttpEntity> entities) {
		this.entities = entities;
	}

	public boolean isRepeatable() {
		for (HttpEntity entity : entities) {
			if (!entity.isRepeatable()) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("resource")
	public long getContentLength() {
		long totalLength = 0;
		for (HttpEntity entity : entities) {
			long entityLength = entity.getContentLength();
			if (entityLength < 0) {
				// A negative length means unknown; e.g. a 120-byte part followed by a stream part
				// of length -1 gives -1, not 119.
				return entityLength;
			}
			totalLength += entityLength;
		}
		return totalLength;
	}

	public InputStream getContent() {
		throw new UnsupportedOperationException();
	}

	public void writeTo(OutputStream out) throws IOException {
		for (HttpEntity entity : entities) {
			IOUtils.copyStream(entity.getContent(), out, 16384);
		}
	}

	public boolean isStreaming() {
		for (HttpEntity entity : entities) {
			if (entity.isStreaming()) {
				return true;
			}
		}
		return false;
	}

	public boolean isChunked() {
		return true;
	}
}
