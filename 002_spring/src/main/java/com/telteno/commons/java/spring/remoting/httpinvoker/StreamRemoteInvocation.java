/*
 * Builds a Spring RemoteInvocation for an intercepted method call, taking out at most one
 * InputStream and at most one OutputStream argument so that the remaining arguments can be
 * serialized on their own. The streams stay in transient fields, and their parameter positions are
 * kept so that setInputStream and setOutputStream can put replacement streams back into the
 * argument array on the receiving side. createRemoteInvocation falls back to a plain
 * RemoteInvocation when neither stream type has a non-null argument.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.support.RemoteInvocation;

public class StreamRemoteInvocation extends RemoteInvocation {

	private static final long serialVersionUID = 4969578089873948658L;
	
	/**
	 * Example: for a method (String, InputStream) called with a non-null stream, the input index
	 * is 1 and the output index is -1, so a StreamRemoteInvocation is returned.
	 */
	public static RemoteInvocation createRemoteInvocation(MethodInvocation methodInvocation) {
		Object[] arguments = methodInvocation.getArguments();
		Class<?>[] parameterTypes = methodInvocation.getMethod().getParameterTypes();
		int inputStreamParameterIndex = getTypedParameterIndex(parameterTypes, arguments, InputStream.class);
		int outputStreamParameterIndex = getTypedParameterIndex(parameterTypes, arguments, OutputStream.class);
		if (inputStreamParameterIndex == -1 && outputStreamParameterIndex == -1) {
			return new RemoteInvocation(methodInvocation);
		} else {
			return new StreamRemoteInvocation(methodInvocation, inputStreamParameterIndex, outputStreamParameterIndex);
		}
	}
	
	// Returns the index of the single parameter of the given type if its argument is non-null, -1 otherwise.
	// Throws if more than one parameter has the given type.
	private static int getTypedParameterIndex(Class<?>[] parameterTypes, Object[] arguments, Class<?> type) {
		int parameterIndex = -1;
		for (int i = 0; i < parameterTypes.length; i++) {
			Class<?> parameterType = parameterTypes[i];
			// Matching uses equals on the declared type, so a parameter declared as a subclass
			// such as FileInputStream is not counted.
			if (type.equals(parameterType)) {
				if (parameterIndex != -1) {
					throw new UnsupportedOperationException("Passing more than one Input/OutputStream through remoting is not supported");
				}
				parameterIndex = i;
			}
		}
		// The duplicate check runs before the null test, so two parameters of the type throw even
		// when their arguments are null.
		if (parameterIndex != -1 && arguments[parameterIndex] != null) {
			return parameterIndex;
		} else {
			return -1;
		}
	}
	
	/**
	 * A value of -1 means there is no stream of that kind in this invocation.
	 */
	private final int inputStreamParameterIndex;
	private final int outputStreamParameterIndex;
	/**
	 * Transient, so the stream is not written when the invocation is serialized and is null after
	 * deserialization until a setter supplies one.
	 */
	private transient InputStream inputStream;
	private transient OutputStream outputStream;
	
	public StreamRemoteInvocation(MethodInvocation methodInvocation, int inputStreamParameterIndex, int outputStreamParameterIndex) {
		super();
		this.inputStreamParameterIndex = inputStreamParameterIndex;
		this.outputStreamParameterIndex = outputStreamParameterIndex;
		
		Method method = methodInvocation.getMethod();
		setMethodName(method.getName());
		setParameterTypes(method.getParameterTypes());
		Object[] arguments = methodInvocation.getArguments();
		if (inputStreamParameterIndex != -1) {
			inputStream = (InputStream) arguments[inputStreamParameterIndex];
			// Clearing the slot keeps the stream object out of the argument array that is
			// serialized.
			arguments[inputStreamParameterIndex] = null;
		}
		if (outputStreamParameterIndex != -1) {
			outputStream = (OutputStream) arguments[outputStreamParameterIndex];
			arguments[outputStreamParameterIndex] = null;
		}
		setArguments(arguments);
	}

	public int getInputStreamParameterIndex() {
		return inputStreamParameterIndex;
	}
	public int getOutputStreamParameterIndex() {
		return outputStreamParameterIndex;
	}
	public InputStream getInputStream() {
		return inputStream;
	}
	/**
	 * The stored index is used directly, so this may only be called when
	 * getInputStreamParameterIndex is not -1.
	 */
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
		Object[] arguments = getArguments();
		arguments[inputStreamParameterIndex] = inputStream;
		setArguments(arguments);
	}
	public OutputStream getOutputStream() {
		return outputStream;
	}
	/**
	 * Like setInputStream, this needs a stored index other than -1.
	 */
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
		Object[] arguments = getArguments();
		arguments[outputStreamParameterIndex] = outputStream;
		setArguments(arguments);
	}

}
