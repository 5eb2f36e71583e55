/*
 * Decides per method whether security advice applies: only public instance methods qualify, and
 * they match when the predicate accepts the method itself, or its most specific version in the
 * target class or any ancestor class or interface.
 */
package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.function.Predicate

import org.springframework.aop.support.AopUtils
import org.springframework.aop.support.StaticMethodMatcher

internal class ClassTreeMethodMatcher(
  private val methodPredicate: Predicate<Method>
  ) : StaticMethodMatcher() {

  override fun matches(method: Method, targetClass: Class<*>): Boolean {
    if (Modifier.isPublic(method.modifiers) && !Modifier.isStatic(method.modifiers)) {
      return methodPredicate.test(method) || methodMatches(method, targetClass)
    }

    return false
  }

  // Checks the method as declared in the class, its superclasses and its interfaces
  private fun methodMatches(method: Method, currentClass: Class<*>): Boolean {
    // Resolves, for example, an interface method to its implementation in currentClass, so an
    // annotation on that implementation counts.
    val specificMethod  = AopUtils.getMostSpecificMethod(method, currentClass)
    if (methodPredicate.test(specificMethod)) {
      return true
    }

    // Recursion stops where superclass is null, as at Object and at interfaces.
    if (currentClass.superclass != null && methodMatches(method, currentClass.superclass)) {
      return true
    }

    return currentClass.interfaces.any {
      methodMatches(method, it)
    }
  }
}
