/*
 * Object stream that writes each Optional, which is not serializable, as a SerializableOptional
 * holding its value or null; enableReplaceObject must be on for replaceObject to be called.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Optional;

final class ObjectOutputStreamWithOptional extends ObjectOutputStream {

	ObjectOutputStreamWithOptional(OutputStream os) throws IOException {
		super(os);
		enableReplaceObject(true);
	}

	@Override
	protected Object replaceObject(Object obj) throws IOException {
		if (obj instanceof Optional) {
			return new SerializableOptional((Optional<?>) obj);
		}
		return super.replaceObject(obj);
	}

}
