/*
 * Sends process output to an SLF4J logger. The commons-exec base class splits the written bytes
 * into lines and calls processLine, which drops the lines that match the filter and passes the
 * rest to log.
 */
package com.telteno.commons.java.exec;

import java.util.regex.Pattern;

import org.apache.commons.exec.LogOutputStream;
import org.slf4j.Logger;

public class Slf4jLogOutputStream extends LogOutputStream {

    protected final Logger logger;

    public Slf4jLogOutputStream(Logger logger) {
        this.logger = logger;
    }

    private Pattern filteringPattern = null;

    /**
     * This is called when process writes a log line.
     */
    @Override
    protected void processLine(String line, int level) {
        // The whole line must match: with the regex "DEBUG.*", "DEBUG x" is dropped but "x DEBUG"
        // is logged.
        if (filteringPattern == null || !filteringPattern.matcher(line).matches()) {
            log(line);
        }
    }

    public void setFilteringRegex(String filteringRegex) {
        this.filteringPattern = filteringRegex != null ? Pattern.compile(filteringRegex) : null;
    }

    protected void log(String line) {
        logger.info(line);
    }

}
