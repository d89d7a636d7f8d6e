/*
 * Around advice for methods marked with Txlock that ties the Redis commands recorded by
 * TxlockManager on the current thread to the outcome of the call. A thrown exception undoes them
 * at once. Otherwise they are kept and dropped from the thread, or, inside a write transaction,
 * held until it completes and undone if it rolled back or ended in an unknown state.
 */
package com.minevo.newretail.commons.redis.txlock;

import com.minevo.experiment.commons.util.TransactionUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Aspect
@Order
@Component
public class TxlockAspect {

  private static final Logger log = LoggerFactory.getLogger(TxlockAspect.class);

  @Around("@annotation(com.minevo.newretail.commons.redis.txlock.Txlock)")
  public Object execute(ProceedingJoinPoint point) throws Throwable {
    Object ret = null;
    try {
      ret = point.proceed();
    } catch (Throwable t) {
      // Rethrowing after the rollback keeps the caller's exception unchanged.
      TxlockManager.rollback();
      throw t;
    }
    try {
      if (!TransactionUtil.isWriteTranscation()) {
        TxlockManager.clear();
      } else {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          @Override
          public void afterCompletion(int status) {
            try {
              if (TransactionSynchronization.STATUS_ROLLED_BACK == status
                  || TransactionSynchronization.STATUS_UNKNOWN == status) {
                TxlockManager.rollback();
              }
            } finally {
              TxlockManager.clear();
            }
          }
        });
      }
    } catch (Throwable t) {
      // A failure while arranging cleanup is only logged, so the method's result is still
      // returned.
      log.error("", t);
    }
    return ret;
  }
}
