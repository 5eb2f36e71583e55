/*
 * Limits deserialization to trusted class names: resolveClass throws InvalidClassException for any
 * name isTrusted rejects, before the class is loaded, and otherwise passes the class on to the
 * Optional-resolving parent.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectStreamClass;
import java.util.Arrays;

import org.springframework.util.ClassUtils;

/**
 * Resolves only primitives, arrays of trusted classes and classes of the deserializable packages.
 */
final class TrustedClassesObjectInputStream extends ObjectInputStreamWithOptional {

	private static final String REMOTING_SUPPORT_PACKAGE = "org.springframework.remoting.support.";

	TrustedClassesObjectInputStream(InputStream in, ClassLoader classLoader, boolean acceptProxyClasses) throws IOException {
		super(in, classLoader, acceptProxyClasses);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass classDesc) throws IOException, ClassNotFoundException {
		if (!isTrusted(classDesc.getName())) {
			throw new InvalidClassException(classDesc.getName(), "Untrusted class");
		}
		return super.resolveClass(classDesc);
	}

	private static boolean isTrusted(String className) {
		// Array names in JVM form are unwrapped one level per call. "[I" has a one-letter element
		// and passes as a primitive array. "[Ljava.lang.String;" becomes "java.lang.String" by
		// cutting the L and the semicolon. "[[I" recurses on "[I".
		if (className.startsWith("[")) {
			String elementName = className.substring(1);
			return elementName.length() == 1 // array of primitives
					|| isTrusted(elementName.startsWith("L") ? elementName.substring(1, elementName.length() - 1) : elementName);
		}
		return ClassUtils.resolvePrimitiveClassName(className) != null || className.startsWith(REMOTING_SUPPORT_PACKAGE)
				|| Arrays.stream(NonDeserializableExceptionTranslator.deserializablePackages).anyMatch(className::startsWith);
	}

}
