package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import java.util.function.Predicate

import org.aopalliance.intercept.MethodInvocation

/**
 * Adds security wrapper for all non-reactive methods in package and its sub-packages
 * that are matched by predicate. Also matches those (non-reactive) methods that override
 * or implement methods that are matched.
 */
abstract class ClassTreeSecurityInterceptor(
  packageName: String,
  methodPredicate: Predicate<Method>
  ) : ClassTreeSecurityInterceptorBase(packageName, isMethodReactivePredicate.negate().and(methodPredicate)) {

  /**
   * The check runs before proceed, so a throwing check stops the target call. Reactive methods are
   * excluded because this check runs synchronously.
   */
  final override fun invoke(invocation: MethodInvocation): Any? {
    check(invocation)

    return invocation.proceed()
  }

  protected abstract fun check(invocation: MethodInvocation)
}
