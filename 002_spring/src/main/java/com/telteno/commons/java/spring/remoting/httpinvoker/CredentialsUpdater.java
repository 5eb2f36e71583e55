/*
 * Callback that refreshes stored credentials for a service URL before the executor retries a
 * request.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

public interface CredentialsUpdater {
	void updateUserCredentials(String serviceUrl) throws HttpAuthenticationException;
}
