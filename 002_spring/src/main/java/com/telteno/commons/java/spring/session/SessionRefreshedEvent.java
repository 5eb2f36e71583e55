/*
 * A Spring application event that carries a principal object alongside its source; neither value
 * is checked for null.
 */
package com.telteno.commons.java.spring.session;

import org.springframework.context.ApplicationEvent;

public class SessionRefreshedEvent extends ApplicationEvent {

	private static final long serialVersionUID = -694853023524902272L;

	private final Object principal;
	public SessionRefreshedEvent(Object source, Object principal) {
		super(source);
		this.principal = principal;
	}

	public Object getPrincipal() {
		return principal;
	}

}
