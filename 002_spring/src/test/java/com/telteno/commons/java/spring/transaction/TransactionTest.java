/*
 * Checks that @RollbackTransactionsOnAnyException rolls a transaction back when a checked
 * exception escapes, compared with plain @EnableTransactionManagement, where Spring's default
 * commits on checked exceptions. It also checks that LoggingTransactionCallback returns its
 * result, logs and rethrows a runtime exception, and rethrows a CheckedExceptionWrapper without
 * logging it.
 */
package com.telteno.commons.java.spring.transaction;

import static org.junit.jupiter.api.Assertions.*;

import com.telteno.common.lang.CheckedExceptionWrapper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

class TransactionTest {

    static class Store {
        private final JdbcTemplate jdbc;

        Store(DataSource dataSource) {
            this.jdbc = new JdbcTemplate(dataSource);
        }

        /**
         * Inserts one row and then throws a checked exception, so the row count afterwards shows
         * whether the transaction committed or rolled back.
         */
        @Transactional
        public void insertAndFail() throws Exception {
            jdbc.update("insert into item values (1)");
            throw new Exception("checked");
        }
    }

    @Configuration
    static class Beans {
        @Bean
        DataSource dataSource() {
            // generateUniqueName gives each context its own H2 database, so the two configurations
            // never share the item table.
            return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true).build();
        }

        @Bean
        PlatformTransactionManager transactionManager(DataSource dataSource) {
            return new DataSourceTransactionManager(dataSource);
        }

        @Bean
        Store store(DataSource dataSource) {
            return new Store(dataSource);
        }
    }

    @RollbackTransactionsOnAnyException
    @Import(Beans.class)
    static class RollingBack {
    }

    @EnableTransactionManagement
    @Import(Beans.class)
    static class Committing {
    }

    /**
     * Builds a context from the configuration, creates the table outside any transaction, runs the
     * failing insert and counts rows: 0 means rolled back, 1 means committed. Closing the context
     * through try-with-resources shuts its database down.
     */
    private static int rowsAfterFailedInsert(Class<?> configuration) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(configuration)) {
            JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
            jdbc.execute("create table item (id int)");
            assertThrows(Exception.class, context.getBean(Store.class)::insertAndFail);
            return jdbc.queryForObject("select count(*) from item", Integer.class);
        }
    }

    @Test
    void rollsBackOnCheckedExceptions() {
        assertEquals(0, rowsAfterFailedInsert(RollingBack.class));
        assertEquals(1, rowsAfterFailedInsert(Committing.class));
    }

    @Test
    void loggingCallbackLogsAndRethrowsErrors() {
        List<String> logged = new ArrayList<>();
        // A dynamic proxy that records every Logger call as its method name and argument array, so
        // the test can compare the exact log output.
        Logger logger = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Logger.class}, (proxy, method, args) -> {
            logged.add(method.getName() + " " + Arrays.toString(args));
            return null;
        });
        TransactionTemplate transaction = new TransactionTemplate(new DataSourceTransactionManager(new DriverManagerDataSource("jdbc:h2:mem:")));
        // A successful callback returns its value and logs nothing, since the later check finds
        // only one entry.
        assertEquals("done", transaction.execute(new LoggingTransactionCallback<>(logger, "working", status -> "done")));

        IllegalStateException error = new IllegalStateException("boom");
        assertSame(error, assertThrows(IllegalStateException.class,
                () -> transaction.execute(new LoggingTransactionCallback<>(logger, "saving", status -> { throw error; }))));
        // One error call with the message "Error while " plus the action name, and the exception
        // as the second argument.
        assertEquals(List.of("error [Error while saving, " + error + "]"), logged);

        CheckedExceptionWrapper wrapper = new CheckedExceptionWrapper(new IOException());
        assertSame(wrapper, assertThrows(CheckedExceptionWrapper.class,
                () -> transaction.execute(new LoggingTransactionCallback<>(logger, "saving", status -> { throw wrapper; }))));
        // The wrapper is rethrown as the same instance, but logged stays at one entry, so wrapped
        // checked exceptions are not logged.
        assertEquals(1, logged.size());
    }
}
