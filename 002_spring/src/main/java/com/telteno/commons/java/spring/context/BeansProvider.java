/*
 * Looks up a bean of a fixed class from an ApplicationContext on every get call. Spring injects
 * the context through ApplicationContextAware, or the of factory sets it directly. get requires
 * the context to be set first.
 */
package com.telteno.commons.java.spring.context;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class BeansProvider<C> implements ApplicationContextAware {
  private ApplicationContext applicationContext;

  private Class<C> clazz;

  protected BeansProvider(Class<C> clazz) {
    this.clazz = clazz;
  }

  public C get() {
    return applicationContext.getBean(clazz);
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  public static <T> BeansProvider<T> of(ApplicationContext applicationContext, Class<T> clazz) {
    // An anonymous subclass is needed because the class is abstract.
    BeansProvider<T> beansProvider = new BeansProvider<T>(clazz) {};
    beansProvider.setApplicationContext(applicationContext);
    return beansProvider;
  }
}
