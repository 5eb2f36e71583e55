/*
 * Before a non-reactive call proceeds, each argument found annotated with the given annotation
 * type is handed to checkParameter.
 */
package com.telteno.commons.java.spring.security

import java.lang.annotation.Annotation

import org.aopalliance.intercept.MethodInvocation

abstract class ParameterAnnotationAdvisor(
  packageName        : String,
  annotationType     : Class<out Annotation>
  ) : ClassTreeSecurityInterceptor(packageName, ParameterAnnotationAdvisors.defaultParameterAnnotationPredicate(annotationType)) {

  /**
   * The provider is fetched on every call, so whatever ParameterAnnotationAdvisors returns at that
   * moment decides which arguments get checked.
   */
  private val annotatedParameters = { invocation: MethodInvocation ->
    ParameterAnnotationAdvisors.getAnnotatedParametersProvider().invoke(invocation, annotationType)
  }

  protected final override fun check(invocation: MethodInvocation) {
    annotatedParameters.invoke(invocation).forEach {
      checkParameter(it)
    }
  }

  protected abstract fun checkParameter(parameter: Any)
}
