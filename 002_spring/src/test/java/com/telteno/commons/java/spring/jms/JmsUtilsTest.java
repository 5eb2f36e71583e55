/*
 * Checks that messages sent on commit through the transactional template appear on the queue only
 * after the surrounding transaction commits. The broker is embedded, and the transactions come
 * from a JDBC transaction manager over in-memory H2.
 */
package com.telteno.commons.java.spring.jms;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.transaction.support.TransactionTemplate;

class JmsUtilsTest {

    @Test
    void sendsOnCommitOnly() {
        // The vm URL starts an embedded non-persistent broker without JMX; SingleConnectionFactory
        // shares one connection, which destroy in the finally closes.
        SingleConnectionFactory connectionFactory =
                new SingleConnectionFactory(new ActiveMQConnectionFactory("vm://jms-test?broker.persistent=false&broker.useJmx=false"));
        TransactionTemplate transaction = new TransactionTemplate(new DataSourceTransactionManager(new DriverManagerDataSource("jdbc:h2:mem:")));
        TransactionalJmsTemplate sender = JmsUtils.txJmsTemplate(connectionFactory, "queue");
        JmsTemplate receiver = JmsUtils.jmsTemplate(connectionFactory, "queue");
        try {
            receiver.setReceiveTimeout(JmsTemplate.RECEIVE_TIMEOUT_NO_WAIT);
            transaction.executeWithoutResult(status -> {
                sender.convertAndSendOnCommit("committed");
                // Inside the transaction a no-wait receive finds nothing, because sending is
                // deferred until commit.
                assertNull(receiver.receiveAndConvert());
            });
            receiver.setReceiveTimeout(5000);
            assertEquals("committed", receiver.receiveAndConvert());

            transaction.executeWithoutResult(status -> {
                sender.convertAndSendOnCommit("rolled back");
                status.setRollbackOnly();
            });
            // After the rollback the receiver waits 500 ms and must still find the queue empty.
            receiver.setReceiveTimeout(500);
            assertNull(receiver.receiveAndConvert());
        } finally {
            connectionFactory.destroy();
        }
    }
}
