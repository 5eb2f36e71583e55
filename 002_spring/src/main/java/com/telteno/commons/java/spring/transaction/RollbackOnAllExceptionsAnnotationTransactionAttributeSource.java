/*
 * Builds transaction attributes from annotations as the parent class does, then widens each
 * rule-based result so that any Throwable, checked exceptions and errors included, rolls the
 * transaction back.
 */
package com.telteno.commons.java.spring.transaction;

import java.lang.reflect.AnnotatedElement;

import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;

/**
 * Variant of {@link AnnotationTransactionAttributeSource}
 * that forces rollback on any errors that occur within
 * the operation. This is only relevant if using transaction
 * annotations.
 *
 */
public class RollbackOnAllExceptionsAnnotationTransactionAttributeSource extends AnnotationTransactionAttributeSource {

    private static final long serialVersionUID = 6070243049361317142L;

    @Override
    protected TransactionAttribute determineTransactionAttribute(AnnotatedElement ae) {
        TransactionAttribute target = super.determineTransactionAttribute(ae);
        // Attributes without a rule list, and null when the element carries no transaction
        // annotation, pass through unchanged.
        if (target instanceof RuleBasedTransactionAttribute) {
            RuleBasedTransactionAttribute rbta = (RuleBasedTransactionAttribute) target;
            // Explicit no-rollback rules for more specific classes still win, since Spring picks
            // the matching rule nearest the thrown class.
            rbta.getRollbackRules().add(new RollbackRuleAttribute(Throwable.class));
            return rbta;
        } else {
            return target;
        }
    }

}
