/*
 * Client proxy factory that reads the service URL from a supplier on each getServiceUrl call and
 * builds invocations with StreamRemoteInvocation's factory method.
 */
package com.telteno.commons.java.spring.remoting.httpinvoker;

import java.util.function.Supplier;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

public class StreamHttpInvokerProxyFactoryBean extends HttpInvokerProxyFactoryBean {

	private final Supplier<String> serviceUrlSupplier;

	public StreamHttpInvokerProxyFactoryBean(Supplier<String> serviceUrlSupplier) {
		this.serviceUrlSupplier = serviceUrlSupplier;
		setRemoteInvocationFactory(StreamRemoteInvocation::createRemoteInvocation);
	}

	@Override
	public String getServiceUrl() {
		return serviceUrlSupplier.get();
	}

}
