/*
 * Rewrites an exception tree before it is returned to a client, depth first. Causes and suppressed
 * exceptions are translated first. Each node is then kept if its class lies under a listed package
 * prefix and is not on the exclusion list; otherwise it is replaced by a ReplacedException that
 * copies its class name, message and stack trace. Kept nodes get their translated children written
 * back into Throwable's private fields by reflection.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.util.ReflectionUtils;

public class NonDeserializableExceptionTranslator implements Function<Throwable, Throwable> {

	/**
	 * Prefix match on the full class name; e.g. java.io.IOException is kept, while
	 * foo.BarException is replaced.
	 */
	static final String[] deserializablePackages = { "java.", "javax.", "org.w3c.", "org.springframework.security.", "com.telteno." };

	/**
	 * Excluded by exact name even though its javax. prefix matches.
	 */
	private static final String[] nonSerializableClasses = { "javax.naming.NamingException" };

	@Override
	public Throwable apply(Throwable exception) {
		Throwable replacedCause = Optional.ofNullable(exception.getCause()).map(this).orElse(null);
		Throwable[] replacedSuppressed = Arrays.stream(exception.getSuppressed()).map(this).toArray(Throwable[]::new);

		String className = exception.getClass().getName();

		if (isDeserializableException(className)) {
			injectReplacements(exception, replacedCause, replacedSuppressed);
			return exception;
		}

		return replaceException(exception, replacedCause, replacedSuppressed);
	}

	private boolean isDeserializableException(String className) {
		return Arrays.stream(nonSerializableClasses).noneMatch(className::equals) && Arrays.stream(deserializablePackages).anyMatch(className::startsWith);
	}

	private void injectReplacements(Throwable exception, Throwable replacedCause, Throwable[] replacedSuppressed) {
		if (replacedCause != null) {
			setProperty(exception, getCausePropertyName(exception), replacedCause);
		}
		if (replacedSuppressed.length != 0) {
			// Throwable's field must be a mutable list, since addSuppressed appends to it.
			setProperty(exception, "suppressedExceptions", new ArrayList<>(Arrays.asList(replacedSuppressed)));
		}
	}

	private Throwable replaceException(Throwable exception, Throwable replacedCause, Throwable[] replacedSuppressed) {
		boolean causeInitialized = isCauseInitialized(exception);
		boolean suppressionDisabled = isSuppressionDisabled(exception);
		ReplacedException replacedException = new ReplacedException(exception, causeInitialized, replacedCause, replacedSuppressed);
		if (suppressionDisabled) {
			setProperty(replacedException, "suppressedExceptions", null);
		}
		return replacedException;
	}

	private boolean isCauseInitialized(Throwable exception) {
		Object cause = getProperty(exception, getCausePropertyName(exception));
		// Throwable stores itself in this field until a cause is set, so any other value, null
		// included, means the cause was initialized.
		return cause != exception;
	}

	private boolean isSuppressionDisabled(Throwable exception) {
		Object suppressedExceptions = getProperty(exception, "suppressedExceptions");
		// A null field means the exception was built with suppression disabled; the replacement
		// then gets the same null.
		return suppressedExceptions == null;
	}

	private Object getProperty(Throwable exception, String propertyName) {
		Field field = ReflectionUtils.findField(exception.getClass(), propertyName);
		field.setAccessible(true);
		return ReflectionUtils.getField(field, exception);
	}

	private void setProperty(Object object, String propertyName, Object value) {
		Field field = ReflectionUtils.findField(object.getClass(), propertyName);
		field.setAccessible(true);
		ReflectionUtils.setField(field, object, value);
	}

	private String getCausePropertyName(Throwable exception) {
		// InvocationTargetException keeps its cause in its own target field.
		return (exception instanceof InvocationTargetException) ? "target" : "cause";
	}

}
