/*
 * Lifecycle that runs itself on a new thread with the given name when started. On stop it calls
 * beforeStop, interrupts that thread and then joins it.
 */
package com.telteno.commons.java.spring.context;

import com.telteno.common.lang.ThreadUtils;

import java.util.Objects;

public abstract class AbstractThreadSmartLifecycle extends AbstractSmartLifecycle implements Runnable {
  private final String threadName;

  private Thread thread;

  protected AbstractThreadSmartLifecycle(String threadName) {
    Objects.requireNonNull(threadName);

    this.threadName = threadName;
  }

  public Thread getThread() {
    return thread;
  }

  @Override
  protected final void doStart() {
    // A new thread is created on every start and replaces the previous reference.
    thread = new Thread(this, threadName);
    thread.start();
  }

  protected void beforeStop() {}

  @Override
  protected final void doStop() {
    beforeStop();

    thread.interrupt();

    ThreadUtils.joinWithoutInterruption(thread);
  }
}
