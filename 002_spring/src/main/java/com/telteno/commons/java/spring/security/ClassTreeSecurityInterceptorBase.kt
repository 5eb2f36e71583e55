/*
 * Common base for the security advisors, acting as both the Spring advisor and its own method
 * interceptor, with one pointcut built from the package and predicate at construction.
 */
package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import java.util.function.Predicate

import org.aopalliance.aop.Advice
import org.aopalliance.intercept.MethodInterceptor
import org.springframework.aop.Pointcut
import org.springframework.aop.support.AbstractPointcutAdvisor

abstract class ClassTreeSecurityInterceptorBase(
  packageName: String,
  methodPredicate: Predicate<Method>
  ) : AbstractPointcutAdvisor(), MethodInterceptor {
  private val classTreePointcut = ClassTreePointcut(packageName, methodPredicate)

  /**
   * Every advisor built on this base reports order 1.
   */
  override fun getOrder(): Int {
    return PMS_INTERCEPTOR_PRIORITY
  }

  override fun getPointcut(): Pointcut = classTreePointcut

  /**
   * Returning this makes the subclass's invoke the advice.
   */
  override fun getAdvice(): Advice = this
}
