package com.telteno.commons.java.spring.transaction;

import com.telteno.common.lang.CheckedExceptionWrapper;

import java.util.Objects;

import org.slf4j.Logger;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.util.ReflectionUtils;

/**
 * This is basic transaction callback that catches errors, logs
 * them and rethrows the exception.
 */
public final class LoggingTransactionCallback<T> implements TransactionCallback<T> {

    private final Logger logger;
    private final String action;
    private final TransactionCallback<T> delegate;

    /**
     * Creates new {@link LoggingTransactionCallback} instance.
     *
     * @param logger to use for logging actions if needed.
     * @param action that is capable of logging in case of error.
     *               This is included in log message.
     * @param delegate that is called within try catch.
     */
    public LoggingTransactionCallback(Logger logger, String action, TransactionCallback<T> delegate) {
        // All three arguments are required, so a null fails here rather than inside the
        // transaction.
        this.logger = Objects.requireNonNull(logger);
        this.action = Objects.requireNonNull(action);
        this.delegate = Objects.requireNonNull(delegate);
    }

    @Override
    public T doInTransaction(TransactionStatus status) {
        try {
            return delegate.doInTransaction(status);
        } catch(ThreadDeath | CheckedExceptionWrapper e) {
            // These should not be logged.
            throw e;
        } catch(Throwable e) {
            logger.error("Error while " + action, e);
            // doInTransaction cannot declare checked exceptions. Runtime exceptions and errors are
            // rethrown unchanged, and checked ones are wrapped in UndeclaredThrowableException.
            ReflectionUtils.rethrowRuntimeException(e);
            // Only satisfies the compiler, because the call above always throws.
            return null; /* Never reached */
        }
    }

}
