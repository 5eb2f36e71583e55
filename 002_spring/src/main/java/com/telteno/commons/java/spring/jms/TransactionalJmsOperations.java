/*
 * Exposes the underlying JmsOperations together with a convertAndSendOnCommit method that takes a
 * message.
 */
package com.telteno.commons.java.spring.jms;

import org.springframework.jms.core.JmsOperations;

public interface TransactionalJmsOperations {
  JmsOperations getJmsOperations();

  void convertAndSendOnCommit(Object message);
}
