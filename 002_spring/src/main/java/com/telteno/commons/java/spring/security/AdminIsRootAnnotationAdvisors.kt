/*
 * Shared predicate selecting methods that directly carry the AdminIsRoot annotation.
 */
package com.telteno.commons.java.spring.security

import java.lang.reflect.Method
import java.util.function.Predicate

val adminIsRootPredicate = Predicate<Method> { method -> method.isAnnotationPresent(AdminIsRoot::class.java) }
