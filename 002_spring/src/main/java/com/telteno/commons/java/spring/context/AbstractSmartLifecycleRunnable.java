/*
 * Lifecycle whose start calls run directly on the starting thread, so start returns only once run
 * has finished.
 */
package com.telteno.commons.java.spring.context;

public abstract class AbstractSmartLifecycleRunnable
    extends AbstractSmartLifecycle
    implements Runnable {

  @Override
  protected void doStart() {
    run();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public abstract void run();
}
