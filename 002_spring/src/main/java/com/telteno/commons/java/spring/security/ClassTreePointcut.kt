/*
 * Builds the pointcut for the security advisors: classes are filtered by package-name prefix, and
 * methods by ClassTreeMethodMatcher.
 */
package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import java.util.function.Predicate

import org.reactivestreams.Publisher
import org.springframework.aop.ClassFilter
import org.springframework.aop.MethodMatcher
import org.springframework.aop.Pointcut

internal class ClassTreePointcut(
  private val packageName: String,
  private val methodPredicate: Predicate<Method>
  ) : Pointcut {

  override fun getClassFilter(): ClassFilter = ClassFilter {
    // This is a plain string prefix test, so sub-packages match too.
    it.packageName.startsWith(this.packageName)
  }

  override fun getMethodMatcher(): MethodMatcher = ClassTreeMethodMatcher(methodPredicate)
}

/**
 * True when the return type is Publisher or a subtype such as Mono; it separates reactive methods
 * from blocking ones.
 */
val isMethodReactivePredicate: Predicate<Method> = Predicate {
  Publisher::class.java.isAssignableFrom(it.returnType)
}
