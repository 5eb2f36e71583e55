/*
 * Deserializes through Spring's codebase-aware stream and replaces each SerializableOptional read
 * from it with the Optional it wraps, so callers receive java.util.Optional values. Both
 * constructors enable object resolution, without which resolveObject is never called.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.remoting.rmi.CodebaseAwareObjectInputStream;

class ObjectInputStreamWithOptional extends CodebaseAwareObjectInputStream {

	ObjectInputStreamWithOptional(InputStream in, ClassLoader classLoader, String codebaseUrl) throws IOException {
		super(in, classLoader, codebaseUrl);
		enableResolveObject(true);
	}

	ObjectInputStreamWithOptional(InputStream in, ClassLoader classLoader, boolean acceptProxyClasses) throws IOException {
		super(in, classLoader, acceptProxyClasses);
		enableResolveObject(true);
	}

	@Override
	protected Object resolveObject(Object obj) throws IOException {
		if (obj instanceof SerializableOptional) {
			return ((SerializableOptional) obj).toOptional();
		}
		return super.resolveObject(obj);
	}

}
