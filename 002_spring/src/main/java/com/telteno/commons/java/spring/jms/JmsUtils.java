/*
 * Factory helpers for JMS templates. jmsTemplate builds a JmsTemplate on the given connection
 * factory with a default destination name. txJmsTemplate wraps such a template so that its sends
 * are handed to the after-commit helper.
 */
package com.telteno.commons.java.spring.jms;

import javax.jms.ConnectionFactory;

import org.springframework.jms.core.JmsTemplate;

public abstract class JmsUtils {
  public static TransactionalJmsTemplate txJmsTemplate(
      ConnectionFactory connectionFactory, String defaultDestinationName
  ) {
    var jmsTemplate = jmsTemplate(connectionFactory, defaultDestinationName);
    return new TransactionalJmsTemplate(jmsTemplate);
  }

  public static JmsTemplate jmsTemplate(
      ConnectionFactory connectionFactory, String defaultDestinationName
  ) {
    var jmsTemplate = new JmsTemplate(connectionFactory);
    jmsTemplate.setDefaultDestinationName(defaultDestinationName);
    return jmsTemplate;
  }
}
