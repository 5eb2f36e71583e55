/* Stand-in for the maker's com.telteno.common library (not published): only what this project calls. */
package com.telteno.common.lang;

public abstract class ThreadUtils {
    /** Joins the thread, waiting on through interrupts, and restores the interrupt flag afterwards. */
    public static void joinWithoutInterruption(Thread thread) {
        boolean interrupted = false;
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
