/*
 * Tests ExecutionUtils by running real shell scripts through sh. The tests cover stdout and stderr
 * reaching one sink, exit values that are checked, accepted or ignored, a watchdog ending a long
 * command, lines routed to SLF4J loggers with filtering, and asynchronous runs reporting to a
 * result handler.
 */
package com.telteno.commons.java.exec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

class ExecutionUtilsTest {

    /**
     * The script is added with handleQuoting false, so commons-exec passes it to sh -c as written
     * instead of wrapping it in quotes.
     */
    private static CommandLine sh(String script) {
        return new CommandLine("sh").addArgument("-c").addArgument(script, false);
    }

    @Test
    void executeSendsOutputAndErrorToTheSinkAndChecksTheExitValue() throws Exception {
        // The canonical path is used so it matches what pwd prints even where the temp directory
        // is reached through a symbolic link.
        File dir = Files.createTempDirectory("exec").toFile().getCanonicalFile();
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        assertEquals(0, ExecutionUtils.execute(sh("pwd; echo oops >&2"), dir, 10_000, sink));
        assertTrue(sink.toString().contains(dir.getPath()) && sink.toString().contains("oops"), sink.toString());

        // By default a non-zero exit raises ExecuteException carrying the exit value. Passing {3}
        // as the accepted values makes 3 a normal return, and DISABLE_EXIT_CODE_CHECK returns any
        // value, such as 4.
        assertEquals(3, assertThrows(ExecuteException.class, () -> ExecutionUtils.execute(sh("exit 3"), dir, 10_000, sink)).getExitValue());
        assertEquals(3, ExecutionUtils.execute(sh("exit 3"), dir, 10_000, sink, new int[] {3}));
        assertEquals(4, ExecutionUtils.execute(sh("exit 4"), dir, 10_000, sink, ExecutionUtils.DISABLE_EXIT_CODE_CHECK));
    }

    @Test
    void watchdogEndsACommandPastItsTimeout() throws Exception {
        long start = System.nanoTime();
        // exec makes sleep replace the shell, so ending the process ends sleep itself. The 300 ms
        // timeout then gives a non-zero exit long before 20 s, and the 10 s bound leaves room for
        // slow machines.
        int exitValue = ExecutionUtils.execute(sh("exec sleep 20"), null, 300, new ByteArrayOutputStream(), ExecutionUtils.DISABLE_EXIT_CODE_CHECK);
        assertNotEquals(0, exitValue);
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }

    @Test
    void loggersGetEachLineAtTheirLevelWithoutFilteredLines() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // The proxy records each Logger call as its method name plus first argument, which shows
        // the level every line was sent at without a logging backend.
        Logger logger = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Logger.class}, (proxy, method, args) -> {
            calls.add(method.getName() + " " + args[0]);
            return null;
        });
        // Lines from both stdout and stderr are expected at info. The calls are sorted so that the
        // order in which the two streams arrive does not matter.
        ExecutionUtils.execute(sh("echo one; sleep 0.3; echo two >&2"), null, 10_000, logger);
        assertEquals(List.of("info one", "info two"), calls.stream().sorted().toList());

        calls.clear();
        Slf4jLogOutputStream errors = new Slf4jErrorLogOutputStream(logger);
        // Lines matching the regex are dropped, so only "kept" reaches the logger, at error level.
        errors.setFilteringRegex("skip.*");
        ExecutionUtils.execute(sh("echo kept; echo skipped"), null, 10_000, errors);
        assertEquals(List.of("error kept"), calls);
    }

    @Test
    void executeAsyncHandsTheExitValueToTheHandler() throws Exception {
        DefaultExecuteResultHandler handler = new DefaultExecuteResultHandler();
        ExecutionUtils.executeAsync(sh("exit 5"), null, new ExecuteWatchdog(10_000), new ByteArrayOutputStream(), handler, false);
        // waitFor blocks for up to 10 s until the process ends; the handler then holds exit value
        // 5.
        handler.waitFor(10_000);
        assertEquals(5, handler.getExitValue());
    }
}
