/*
 * Serves HTTP invoker calls that may stream one parameter in and one out. A HEAD request gets an
 * empty answer. Otherwise the serialized invocation is read, the rest of the request body becomes
 * the input stream, and output written by the method goes to the response as chunked data ahead of
 * the serialized result. Failures with a transient database cause are marked retriable, and every
 * returned exception tree passes through the translator before it is written.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import com.telteno.common.io.IOUtils;
import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLTransientException;
import java.util.Arrays;
import java.util.function.Function;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.io.ChunkedOutputStream;
import org.apache.http.io.SessionOutputBuffer;
import org.springframework.dao.TransientDataAccessException;
import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.web.util.NestedServletException;

public class StreamHttpInvokerServiceExporter extends HttpInvokerServiceExporter {

	private final Function<Throwable, Throwable> exceptionTranslator = new NonDeserializableExceptionTranslator();

	@SuppressWarnings("resource")
	@Override
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Answers the client's HEAD probe with an empty body, without reading an invocation.
		if (isPingRequest(request)) {
			response.getOutputStream().flush();
			return;
		}

		try {
			RemoteInvocation invocation = readRemoteInvocation(request);

			response.setContentType(getContentType());

			OutputStream responseOutputStream = response.getOutputStream();

			InputStream parameterInputStream = null;
			ChunkedOutputStream chunkedOutputStream = null;
			if (invocation instanceof StreamRemoteInvocation) {
				StreamRemoteInvocation streamInvocation = (StreamRemoteInvocation) invocation;
				// Index -1 means the method has no such parameter.
				if (streamInvocation.getInputStreamParameterIndex() != -1) {
					parameterInputStream = request.getInputStream();
					streamInvocation.setInputStream(parameterInputStream);
				}
				if (streamInvocation.getOutputStreamParameterIndex() != -1) {
					// The chunked encoding lets the client find where the stream data ends and the
					// serialized result begins.
					SessionOutputBuffer buffer = new OutputStreamAsSessionOutputBufferAdapter(responseOutputStream, 16384);
					chunkedOutputStream = new ChunkedOutputStream(buffer, 16384);
					streamInvocation.setOutputStream(chunkedOutputStream);
				}
			}

			RemoteInvocationResult result = invokeAndCreateResult(invocation, getProxy());

			// Reads any part of the request body the method left unread.
			if (parameterInputStream != null) {
				IOUtils.consumeStreamContent(parameterInputStream);
			}
			if (chunkedOutputStream != null) {
				// finish writes the closing zero-length chunk; without it the client would read
				// the result bytes as more stream data. flush then moves the buffered chunks into
				// the response stream.
				chunkedOutputStream.finish();
				chunkedOutputStream.flush();
			}

			if (result.hasException()) {
				result.setException(translateException(result.getException()));
			}

			writeRemoteInvocationResult(request, response, result, response.getOutputStream());
		} catch (CheckedExceptionWrapper ex) {
			ex.rethrowIfIs(IOException.class);
			ex.rethrowIfIs(ServletException.class);
			throw ex;
		} catch (ClassNotFoundException ex) {
			throw new NestedServletException("Class not found during deserialization", ex);
		}
	}

	private Throwable translateException(Throwable e) {
		return exceptionTranslator.apply(wrapIfRetriable(e));
	}

	private Throwable wrapIfRetriable(Throwable e) {
		// Only an InvocationTargetException with a transient cause somewhere below it is wrapped.
		// E.g. an InvocationTargetException over a data-access wrapper over an
		// SQLTransientException becomes an InvocationTargetException around a
		// RetriableServerException of the original cause, and it keeps the suppressed exceptions.
		if (e instanceof InvocationTargetException && hasTransientCause(e)) {
			InvocationTargetException ret = new InvocationTargetException(new RetriableServerException(e.getCause()));
			Arrays.stream(e.getSuppressed()).forEach(ret::addSuppressed);
			return ret;
		}
		return e;
	}

	private boolean hasTransientCause(Throwable e) {
		// Starts from e's cause, so e itself is never tested.
		while ((e = e.getCause()) != null) {
			if (e instanceof TransientDataAccessException || e instanceof SQLTransientException) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected ObjectOutputStream createObjectOutputStream(OutputStream os) throws IOException {
		return new ObjectOutputStreamWithOptional(os);
	}

	/*
	 * Deserializes incoming invocations through a stream restricted to trusted classes.
	 */
	@Override
	protected ObjectInputStream createObjectInputStream(InputStream is) throws IOException {
		return new TrustedClassesObjectInputStream(is, getBeanClassLoader(), isAcceptProxyClasses());
	}

	private boolean isPingRequest(HttpServletRequest request) {
		return "HEAD".equals(request.getMethod());
	}

}
