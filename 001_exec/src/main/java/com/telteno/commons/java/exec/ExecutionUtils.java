/*
 * Runs external commands through Apache Commons Exec. Every synchronous execute overload ends in
 * the one taking an OutputStream and exit codes, which builds a timed watchdog and an executor
 * through createExecutor, then blocks for the exit code. executeAsync shares createExecutor but
 * returns at once and reports through the result handler.
 */
package com.telteno.commons.java.exec;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

public abstract class ExecutionUtils {

    /**
     * Passing this as exitValues gives null to setExitValues, which turns off the exit-code check,
     * so any exit code is returned instead of thrown.
     */
    public static final int[] DISABLE_EXIT_CODE_CHECK = null;

    public static void executeAsync(CommandLine commandLine, File workingDirectory, ExecuteWatchdog executeWatchdog, OutputStream outAndErr,
            ExecuteResultHandler executeResultHandler, boolean destroyProcessOnJvmShutdown) throws IOException {
        Executor executor = createExecutor(workingDirectory, executeWatchdog, outAndErr, destroyProcessOnJvmShutdown);
        executor.execute(commandLine, executeResultHandler);
    }

    /**
     * An empty exitValues array keeps the library's default check, under which a non-zero exit
     * code makes execute throw ExecuteException.
     */
    public static int execute(CommandLine commandLine, File workingDirectory, long timeout, Logger stdOutAndErrLogger) throws IOException {
        return execute(commandLine, workingDirectory, timeout, stdOutAndErrLogger, ArrayUtils.EMPTY_INT_ARRAY);
    }

    public static int execute(CommandLine commandLine, File workingDirectory, long timeout, Logger stdOutAndErrLogger, int[] exitValues) throws IOException {
        // Each complete line the process writes to stdout or stderr is logged at info level on the
        // given logger.
        return execute(commandLine, workingDirectory, timeout, new Slf4jLogOutputStream(stdOutAndErrLogger), exitValues);
    }

    public static int execute(CommandLine commandLine, File workingDirectory, long timeout, OutputStream outErrSink) throws IOException {
        return execute(commandLine, workingDirectory, timeout, outErrSink, ArrayUtils.EMPTY_INT_ARRAY);
    }

    public static int execute(CommandLine commandLine, File workingDirectory, long timeout, OutputStream outErrSink, int[] exitValues) throws IOException {
        // The watchdog destroys the process once timeout milliseconds pass, and the destroyer is
        // always attached here so that a JVM shutdown also ends the child.
        ExecuteWatchdog executeWatchdog = new ExecuteWatchdog(timeout);
        Executor executor = createExecutor(workingDirectory, executeWatchdog, outErrSink, true);
        executor.setExitValues(exitValues);
        return executor.execute(commandLine);
    }

    public static Executor createExecutor(File workingDirectory, ExecuteWatchdog executeWatchdog, OutputStream outAndErr, boolean destroyProcessOnJvmShutdown) {
        Executor executor = new DefaultExecutor();
        executor.setWatchdog(executeWatchdog);
        if (destroyProcessOnJvmShutdown) {
            executor.setProcessDestroyer(new ShutdownHookProcessDestroyer());
        }
        // stdout and stderr are both pumped into this one stream, so their lines interleave.
        executor.setStreamHandler(new PumpStreamHandler(outAndErr));
        executor.setWorkingDirectory(workingDirectory);
        return executor;
    }

}
