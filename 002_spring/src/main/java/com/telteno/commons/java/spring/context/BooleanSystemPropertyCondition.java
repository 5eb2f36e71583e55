/*
 * Condition decided by a JVM system property. An unset property yields the default value;
 * otherwise it matches only when the value equals "true", ignoring case.
 */
package com.telteno.commons.java.spring.context;

import java.util.Objects;

public abstract class BooleanSystemPropertyCondition extends BooleanCondition {
  private final String propertyName;
  private final boolean defaultValue;

  /**
   * The default value is false.
   */
  protected BooleanSystemPropertyCondition(String propertyName) {
    this(propertyName, false);
  }

  protected BooleanSystemPropertyCondition(String propertyName, boolean defaultValue) {
    this.propertyName = Objects.requireNonNull(propertyName);
    this.defaultValue = defaultValue;
  }

  @Override
  public boolean matches() {
    // Example: with default true, an unset property matches, but a value of "yes" does not.
    if (System.getProperty(propertyName) == null) return defaultValue;
    return Boolean.getBoolean(propertyName);
  }
}
