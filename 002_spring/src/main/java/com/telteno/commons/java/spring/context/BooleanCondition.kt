/*
 * Lets a Spring condition be decided by a no-argument boolean check, ignoring the context and
 * annotation metadata it receives.
 */
package com.telteno.commons.java.spring.context

import org.springframework.context.annotation.Condition
import org.springframework.context.annotation.ConditionContext
import org.springframework.core.type.AnnotatedTypeMetadata

abstract class BooleanCondition : Condition {
    override fun matches(context: ConditionContext, metadata: AnnotatedTypeMetadata) = matches()
    abstract fun matches(): Boolean
}
