/*
 * Wraps JmsOperations and hands convertAndSend of a message to runAfterCommit as a callback, which
 * sends to the default destination.
 */
package com.telteno.commons.java.spring.jms;

import com.telteno.commons.java.spring.transaction.TransactionExtensionsKt;

import org.springframework.jms.core.JmsOperations;

public class TransactionalJmsTemplate implements TransactionalJmsOperations {
  private final JmsOperations jmsOperations;

  public TransactionalJmsTemplate(JmsOperations jmsOperations) {
    this.jmsOperations = jmsOperations;
  }

  @Override
  public JmsOperations getJmsOperations() {
    return jmsOperations;
  }

  @Override
  public void convertAndSendOnCommit(Object message) {
    // The message is captured by reference and converted only when the callback runs, so changes
    // made to it before then affect what is sent.
    TransactionExtensionsKt.runAfterCommit(() -> jmsOperations.convertAndSend(message));
  }
}
