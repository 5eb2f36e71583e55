/*
 * Runs code under a given Spring Security Authentication and always restores the previous state in
 * finally, even when the code throws. The Authentication overloads swap the authentication inside
 * the current SecurityContext object. The Supplier overloads instead replace the holder's whole
 * context with a lazy one, so the supplier runs only if the code actually asks for the
 * authentication.
 */
package com.telteno.commons.java.spring.security;

import com.telteno.common.lang.ThrowableCallable;
import com.telteno.common.lang.ThrowableRunnable;

import java.util.function.Supplier;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

public abstract class SecurityContextUtils {

	public static <Ex extends Throwable> void runAs(Authentication authentication, ThrowableRunnable<Ex> runnable) throws Ex {
		// The current context object itself is changed, so anything else sharing that object sees
		// the swapped authentication until it is restored.
		SecurityContext context = SecurityContextHolder.getContext();
		Authentication oldAuthentication = context.getAuthentication();
		try {
			context.setAuthentication(authentication);
			runnable.run();
		} finally {
			context.setAuthentication(oldAuthentication);
		}
	}
	
	public static <V, Ex extends Throwable> V getAs(Authentication authentication, ThrowableCallable<V, Ex> callable) throws Ex {
		SecurityContext context = SecurityContextHolder.getContext();
		Authentication oldAuthentication = context.getAuthentication();
		try {
			context.setAuthentication(authentication);
			return callable.call();
		} finally {
			context.setAuthentication(oldAuthentication);
		}
	}
	
	public static <Ex extends Throwable> void runAs(Supplier<Authentication> authenticationSupplier, ThrowableRunnable<Ex> runnable) throws Ex {
		// Here the whole context is replaced rather than changed, so the old context object keeps
		// its authentication throughout.
		SecurityContext oldContext = SecurityContextHolder.getContext();
		try {
			SecurityContextHolder.setContext(new LazySecurityContext(authenticationSupplier));
			runnable.run();
		} finally {
			SecurityContextHolder.setContext(oldContext);
		}
	}
	
	public static <V, Ex extends Throwable> V getAs(Supplier<Authentication> authenticationSupplier, ThrowableCallable<V, Ex> callable) throws Ex {
		SecurityContext oldContext = SecurityContextHolder.getContext();
		try {
			SecurityContextHolder.setContext(new LazySecurityContext(authenticationSupplier));
			return callable.call();
		} finally {
			SecurityContextHolder.setContext(oldContext);
		}
	}
	
	/**
	 * Calls the supplier at most once, on the first getAuthentication. It is not called at all if
	 * setAuthentication came first. A null result is stored like any other value and is not
	 * requested again.
	 */
	private static final class LazySecurityContext extends SecurityContextImpl {
		private static final long serialVersionUID = -9047754259093930095L;
		private final Supplier<Authentication> authentication;
		private boolean isAuthenticationSet = false;
		public LazySecurityContext(Supplier<Authentication> authentication) {
			super();
			this.authentication = authentication;
		}
		@Override
		public Authentication getAuthentication() {
			if (!isAuthenticationSet) {
				setAuthentication(authentication.get());
			}
			return super.getAuthentication();
		}
		@Override
		public void setAuthentication(Authentication authentication) {
			// Setting the flag in setAuthentication as well means an explicit set also stops the
			// supplier from being called later.
			isAuthenticationSet = true;
			super.setAuthentication(authentication);
		}
	}
	
}
