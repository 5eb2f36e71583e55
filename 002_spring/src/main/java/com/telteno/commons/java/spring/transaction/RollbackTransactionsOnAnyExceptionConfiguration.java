/*
 * Turns on annotation-driven transactions with an attribute source that rolls back on any
 * Throwable, and is brought in through the RollbackTransactionsOnAnyException annotation.
 */
package com.telteno.commons.java.spring.transaction;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.core.Ordered;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.interceptor.TransactionAttributeSource;

/**
 * The order sits one step above lowest precedence, so advice left at the default lowest order runs
 * inside the transaction.
 */
@Configuration
@EnableTransactionManagement(order = Ordered.LOWEST_PRECEDENCE - 1)
public class RollbackTransactionsOnAnyExceptionConfiguration {

    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public TransactionAttributeSource transactionAttributeSource() {
        return new RollbackOnAllExceptionsAnnotationTransactionAttributeSource();
    }

}
