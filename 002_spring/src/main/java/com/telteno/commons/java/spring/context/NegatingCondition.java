/*
 * Spring Condition that matches exactly when the wrapped condition does not, passing the same
 * context and metadata through.
 */
package com.telteno.commons.java.spring.context;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public abstract class NegatingCondition implements Condition {

  private final Condition condition;

  public NegatingCondition(Condition condition) {
    this.condition = condition;
  }

  @Override
  public final boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    // The wrapped condition is required; a null one throws NullPointerException here.
    return !condition.matches(context, metadata);
  }
}
