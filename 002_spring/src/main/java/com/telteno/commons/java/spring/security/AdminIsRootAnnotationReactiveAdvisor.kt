/*
 * Reactive counterpart of the admin-is-root advisor: methods selected by adminIsRootPredicate
 * under the package are checked by passing the caller's Authentication to checkUserIsRoot.
 */
package com.telteno.commons.java.spring.security

import org.aopalliance.intercept.MethodInvocation
import org.springframework.security.core.Authentication
import reactor.core.publisher.Mono

/**
 * Convenience base class for security requirement annotations.
 */
abstract class AdminIsRootAnnotationReactiveAdvisor(
  packageName: String
  ) : ReactiveClassTreeSecurityInterceptor(packageName, adminIsRootPredicate) {

  /**
   * The invocation is ignored, so the verdict depends only on the authentication.
   */
  final override fun check(invocation: MethodInvocation, authentication: Authentication): Mono<Boolean> = checkUserIsRoot(authentication)

  protected abstract fun checkUserIsRoot(authentication: Authentication): Mono<Boolean>
}
