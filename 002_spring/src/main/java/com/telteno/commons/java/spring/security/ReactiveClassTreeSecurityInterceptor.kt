package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import java.util.function.Predicate
import java.util.function.Supplier

import org.aopalliance.intercept.MethodInvocation
import org.reactivestreams.Publisher
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.ReactiveSecurityContextHolder
import reactor.core.publisher.Mono

/**
 * Adds security wrapper for all reactive methods in package and its sub-packages
 * that are matched by predicate. The method is called, on subscription, only when
 * the check of the authentication in the Reactor context passes.
 */
abstract class ReactiveClassTreeSecurityInterceptor(
  packageName: String,
  methodPredicate: Predicate<Method>
  ) : ClassTreeSecurityInterceptorBase(packageName, isMethodReactivePredicate.and(methodPredicate)) {

  /**
   * Nothing runs until subscription. The method itself is called only after the check emits true.
   */
  final override fun invoke(invocation: MethodInvocation): Any? {
    // No security context, a null authentication or a false check all end empty, and empty becomes
    // AccessDeniedException. The Supplier creates a fresh error per subscription.
    val allowed = ReactiveSecurityContextHolder.getContext()
      .mapNotNull { it.authentication }
      .flatMap { check(invocation, it) }
      .filter { it }
      .switchIfEmpty(Mono.error(Supplier { AccessDeniedException("Access is denied") }))

    // A Mono return type must stay a Mono. Any other Publisher is returned as a Flux.
    return if (Mono::class.java.isAssignableFrom(invocation.method.returnType)) {
      allowed.flatMap { invocation.proceed() as Mono<*> }
    } else {
      allowed.flatMapMany { invocation.proceed() as Publisher<*> }
    }
  }

  /**
   * Must emit true to allow. Emitting false or nothing denies.
   */
  protected abstract fun check(invocation: MethodInvocation, authentication: Authentication): Mono<Boolean>
}
