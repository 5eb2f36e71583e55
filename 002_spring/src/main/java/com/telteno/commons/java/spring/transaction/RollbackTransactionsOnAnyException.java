package com.telteno.commons.java.spring.transaction;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Annotation that acts as an alternative to {@link EnableTransactionManagement}
 * and prevents exceptions of any type from committing the transaction. This
 * is only relevant when using annotations {@link Transactional} and
 * {@link TransactionalEventListener}.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(RollbackTransactionsOnAnyExceptionConfiguration.class)
public @interface RollbackTransactionsOnAnyException {

}
