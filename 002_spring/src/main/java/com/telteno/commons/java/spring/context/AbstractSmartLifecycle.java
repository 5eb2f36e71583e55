/*
 * Spring SmartLifecycle base that wraps subclass hooks with a running flag. start runs doStart and
 * then marks the object running. stop clears the flag and calls doStop only while running, so
 * repeated stops call doStop once.
 */
package com.telteno.commons.java.spring.context;

import org.springframework.context.SmartLifecycle;

public abstract class AbstractSmartLifecycle implements SmartLifecycle {
  public static final int DEFAULT_PHASE = 0;

  private volatile boolean running = false;
  private boolean autoStartup;

  protected AbstractSmartLifecycle() {
    this(true);
  }

  protected AbstractSmartLifecycle(boolean autoStartup) {
    this.autoStartup = autoStartup;
  }

  @Override
  public final void start() {
    doStart();
    // Set after doStart returns, so if doStart throws, isRunning stays false and a later stop
    // skips doStop.
    running = true;
  }

  protected void doStart() {
  }

  @Override
  public void stop() {
    if (running) {
      running = false;
      doStop();
    }
  }

  protected void doStop() {
  }

  @Override
  public final boolean isRunning() { return running; }

  @Override
  public boolean isAutoStartup() { return autoStartup; }

  public void setAutoStartup(boolean autoStartup) {
    this.autoStartup = autoStartup;
  }

  @Override
  public int getPhase() {
    return DEFAULT_PHASE;
  }

  @Override
  public void stop(Runnable callback) {
    stop();
    callback.run();
  }
}
