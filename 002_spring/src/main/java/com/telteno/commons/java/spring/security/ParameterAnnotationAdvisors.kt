package com.telteno.commons.java.spring.security

import java.lang.annotation.Annotation
import java.lang.reflect.Method
import java.util.function.Predicate

import org.aopalliance.intercept.MethodInvocation
import org.springframework.util.ClassUtils

/**
 * Parameter annotations are not inherited. So the provider checks the same-signature method on the
 * target's superclass chain and all its interfaces; an argument counts if any of them annotates
 * its position. Null arguments are always dropped.
 */
object ParameterAnnotationAdvisors {

  /**
   * Matches methods with a parameter that bears the annotation.
   */
  fun defaultParameterAnnotationPredicate(annotationType: Class<out Annotation>) = Predicate<Method> { method ->
    method.parameterAnnotations.any { annotations -> annotations.any { annotationType.isInstance(it) } }
  }

  /**
   * Gives the non-null arguments whose parameter bears the annotation on the invoked method
   * or on a method it overrides or implements.
   */
  fun getAnnotatedParametersProvider(): (MethodInvocation, Class<out Annotation>) -> List<Any> = { invocation, annotationType ->
    val method = invocation.method
    val targetClass = invocation.`this`?.javaClass ?: method.declaringClass
    val methods = (generateSequence(targetClass) { it.superclass } + ClassUtils.getAllInterfacesForClassAsSet(targetClass))
      .mapNotNull { ClassUtils.getMethodIfAvailable(it, method.name, *method.parameterTypes) }
      .toList()
    invocation.arguments.filterIndexed { index, argument ->
      argument != null && methods.any { m -> m.parameterAnnotations[index].any { annotationType.isInstance(it) } }
    }.filterNotNull()
  }
}
