/*
 * Logs each process output line that survives the base class's filter at error level instead of
 * info.
 */
package com.telteno.commons.java.exec;

import org.slf4j.Logger;

public class Slf4jErrorLogOutputStream extends Slf4jLogOutputStream {

    public Slf4jErrorLogOutputStream(Logger logger) {
        super(logger);
    }

    @Override
    protected void log(String line) {
        logger.error(line);
    }

}
