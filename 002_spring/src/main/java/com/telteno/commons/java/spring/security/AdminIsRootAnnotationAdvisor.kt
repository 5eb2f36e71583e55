/*
 * Guards non-reactive public methods selected by adminIsRootPredicate under the given package,
 * running checkUserIsRoot before each call proceeds.
 */
package com.telteno.commons.java.spring.security

import org.aopalliance.intercept.MethodInvocation

/**
 * Convenience base class for security requirement annotations.
 */
abstract class AdminIsRootAnnotationAdvisor(
  packageName: String
  ) : ClassTreeSecurityInterceptor(packageName, adminIsRootPredicate) {

  protected final override fun check(invocation: MethodInvocation) {
    checkUserIsRoot()
  }

  /**
   * Runs with no access to the invocation.
   */
  protected abstract fun checkUserIsRoot()
}
