/*
 * Sends Spring HTTP invoker calls through an Apache HttpClient and adds an input stream and an
 * output stream to a call. The invocation is serialized into a buffer that also carries those
 * streams. doExecuteRequest posts the bytes, then the raw input stream if there is one, and
 * retries on 401 after the credentials updater runs. The response handler first copies a chunked
 * block to the caller's output stream, when one was given, and then deserializes the result from
 * the bytes after it.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import com.telteno.common.io.CloseSuppressingInputStream;
import com.telteno.common.io.Fillable;
import com.telteno.common.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.PreDestroy;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.io.ChunkedInputStream;
import org.apache.http.impl.io.IdentityInputStream;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.util.EntityUtils;
import org.springframework.remoting.httpinvoker.AbstractHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

public class HttpComponentsHttpInvokerRequestExecutor extends AbstractHttpInvokerRequestExecutor {

	private final CloseableHttpClient httpClient;

	private final CredentialsUpdater credentialsUpdater;

	private final HttpInvocationObserver httpInvocationObserver;

	public HttpComponentsHttpInvokerRequestExecutor(CloseableHttpClient httpClient, CredentialsUpdater credentialsUpdater,
			HttpInvocationObserver httpInvocationObserver) {
		this.httpClient = Objects.requireNonNull(httpClient);
		this.credentialsUpdater = credentialsUpdater;
		this.httpInvocationObserver = Objects.requireNonNull(httpInvocationObserver);
	}

	/**
	 * The executor owns the client it was given and closes it when the container destroys the
	 * bean.
	 */
	@PreDestroy
	public void dispose() throws IOException {
		httpClient.close();
	}

	@Override
	@SuppressWarnings("resource")
	protected ByteArrayOutputStream getByteArrayOutputStream(RemoteInvocation invocation) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		// Returns the subclass that carries the invocation's streams, because doExecuteRequest
		// casts back to it; a plain ByteArrayOutputStream reaching that method would fail the
		// cast. Both streams stay null for ordinary invocations.
		if (invocation instanceof StreamRemoteInvocation) {
			inputStream = ((StreamRemoteInvocation) invocation).getInputStream();
			outputStream = ((StreamRemoteInvocation) invocation).getOutputStream();
		}

		ByteArrayOutputStream streamWithStreams = new ByteArrayOutputStreamWithStreams(inputStream, outputStream);
		writeRemoteInvocation(invocation, streamWithStreams);
		return streamWithStreams;
	}

	protected void writeRemoteInvocation(RemoteInvocation invocation, OutputStream os) throws IOException {
		try (ObjectOutputStream oos = new ObjectOutputStreamWithOptional(decorateOutputStream(os))) {
			doWriteRemoteInvocation(invocation, oos);
		}
	}

	@Override
	protected ObjectInputStream createObjectInputStream(InputStream is, String codebaseUrl) throws IOException {
		return new ObjectInputStreamWithOptional(is, getBeanClassLoader(), codebaseUrl);
	}

	@Override
	protected RemoteInvocationResult doExecuteRequest(HttpInvokerClientConfiguration config, ByteArrayOutputStream invocationContentArgument)
			throws IOException, ClassNotFoundException {
		String url = config.getServiceUrl();

		ByteArrayOutputStreamWithStreams invocationContent = (ByteArrayOutputStreamWithStreams) invocationContentArgument;
		// A body that ends in a one-shot stream cannot be sent twice, so a body-less HEAD request
		// goes first to let any authentication exchange finish before the POST.
		if (streamingToServer(invocationContent)) {
			makeSureAuthNegotiationCompleted(url);
		}

		HttpPost httpPost = createRequest(url, invocationContent);
		HttpInvokerResponseHandler responseHandler = createResponseHandler(url, invocationContent);

		// Loops until a call returns or throws something other than a 401, or until the updater
		// itself throws; each retry resends the same HttpPost.
		while (true) {
			try {
				return httpInvocationObserver.executeRequest(getHttpClient(), httpPost, responseHandler);
			} catch (HttpAuthenticationException ex) {
				// A retry needs an updater and a body that can be sent again. A streamed body
				// contains an InputStreamEntity, which is not repeatable, so streaming calls never
				// retry here.
				if (credentialsUpdater != null && httpPost.getEntity().isRepeatable()) {
					credentialsUpdater.updateUserCredentials(url);
				} else {
					throw ex;
				}
			}
		}
	}

	private boolean streamingToServer(ByteArrayOutputStreamWithStreams invocationContent) {
		return invocationContent.getInputStream() != null;
	}

	private void makeSureAuthNegotiationCompleted(String url) throws IOException {
		HttpHead pingRequest = new HttpHead(url);
		HttpResponse pingResponse = getHttpClient().execute(pingRequest);
		EntityUtils.consume(pingResponse.getEntity());
	}

	private HttpPost createRequest(String url, ByteArrayOutputStreamWithStreams invocationContent) {
		HttpPost httpPost = new HttpPost(url);

		ByteArrayEntity invocationContentEntity = new ByteArrayEntity(invocationContent.toByteArray());

		HttpEntity entity;
		InputStream inputStream = invocationContent.getInputStream();
		if (inputStream != null) {
			@SuppressWarnings("resource")
			HttpEntity inputStreamEntity = new InputStreamEntity(inputStream, -1);
			entity = new CompositeHttpEntity(Arrays.asList(invocationContentEntity, inputStreamEntity));
		} else {
			entity = invocationContentEntity;
		}
		httpPost.setEntity(entity);

		return httpPost;
	}

	private HttpInvokerResponseHandler createResponseHandler(String url, ByteArrayOutputStreamWithStreams invocationContent) {
		return new HttpInvokerResponseHandler(url, invocationContent.getOutputStream());
	}

	private final class HttpInvokerResponseHandler implements ResponseHandler<RemoteInvocationResult> {

		private final String serverUrlString;

		private final OutputStream outputStream;

		private EOFException eofException = null;

		HttpInvokerResponseHandler(String serverUrlString, OutputStream outputStream) {
			this.serverUrlString = serverUrlString;
			this.outputStream = outputStream;
		}

		@Override
		public RemoteInvocationResult handleResponse(HttpResponse response) throws IOException {
			HttpEntity responseEntity = response.getEntity();
			try {
				checkStatusCode(response.getStatusLine());
				InputStream responseContent = responseEntity.getContent();
				// With an output stream, the reply starts with chunked data for that stream, and
				// the serialized result follows it.
				if (outputStream != null) {
					responseContent = drainChunkedContentToOutputStream(responseContent);
				}
				RemoteInvocationResult result = readRemoteInvocationResult(responseContent, this.serverUrlString);
				throwClientEofExceptionIfNoExceptionOccurred(result);
				return result;
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} finally {
				// Runs on every exit, errors included, so the rest of the body is read and the
				// connection can be reused.
				EntityUtils.consumeQuietly(responseEntity);
			}
		}

		private void checkStatusCode(StatusLine statusLine) throws HttpResponseException {
			// Any status from 300 up fails the call; e.g. 401 becomes an
			// HttpAuthenticationException that may trigger a retry, while 302 or 500 become plain
			// HttpResponseExceptions.
			if (statusLine.getStatusCode() >= 300) {
				if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					throw new HttpAuthenticationException(statusLine.getReasonPhrase());
				}
				throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}
		}

		private InputStream drainChunkedContentToOutputStream(InputStream responseContent) throws IOException {
			// One buffer serves both the chunked reader and the later result reader, so bytes it
			// has read ahead past the final chunk stay available for the result.
			SessionInputBuffer buffer = new InputStreamAsSessionInputBufferAdapter(responseContent, 16384);
			ChunkedInputStream chunkedInputStream = new ChunkedInputStream(buffer);
			// A Fillable target pulls the data itself. The close-suppressing wrapper keeps the
			// chunked stream open so it can be drained below, and an EOFException is kept instead
			// of thrown.
			if (this.outputStream instanceof Fillable) {
				try {
					((Fillable) this.outputStream).fillFrom(new CloseSuppressingInputStream(chunkedInputStream));
				} catch (EOFException e) {
					this.eofException = e;
				}
				// Reads whatever chunked data the target left unread, through the final chunk, so
				// the buffer sits at the start of the result.
				IOUtils.consumeStreamContent(chunkedInputStream);
			} else {
				IOUtils.copyStream(chunkedInputStream, this.outputStream, 16384);
			}
			return new IdentityInputStream(buffer);
		}

		private void throwClientEofExceptionIfNoExceptionOccurred(RemoteInvocationResult result) throws EOFException {
			// An exception carried by the result takes precedence; the stored end-of-stream error
			// surfaces only for an otherwise normal result.
			if (!result.hasException() && eofException != null) {
				throw this.eofException;
			}
		}
	}

	public HttpClient getHttpClient() {
		return this.httpClient;
	}

}
