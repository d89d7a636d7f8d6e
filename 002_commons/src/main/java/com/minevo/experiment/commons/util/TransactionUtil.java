/*
 * Tells whether the current thread runs inside a real, writable Spring transaction.
 */
package com.minevo.experiment.commons.util;

import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 事务工具类
 */
public class TransactionUtil {

    /**
     * 当前线程是否在非只读的事务中
     */
    public static boolean isWriteTranscation() {
        // isActualTransactionActive is false when only synchronization is active without a real
        // transaction.
        return TransactionSynchronizationManager.isActualTransactionActive()
                && !TransactionSynchronizationManager.isCurrentTransactionReadOnly();
    }
}
