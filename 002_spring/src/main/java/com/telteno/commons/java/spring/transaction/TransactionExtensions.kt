package com.telteno.commons.java.spring.transaction

import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

/**
 * Runs the action after the current transaction commits; on rollback it is never run.
 */
fun runAfterCommit(action: Runnable) {
    // Needs active transaction synchronization; outside it Spring throws IllegalStateException.
    TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
        override fun afterCommit() = action.run()
    })
}
