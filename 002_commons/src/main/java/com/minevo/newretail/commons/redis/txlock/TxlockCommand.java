/*
 * One reversible Redis change: execute applies it and rollback applies its inverse.
 */
package com.minevo.newretail.commons.redis.txlock;

public interface TxlockCommand {

  Object execute();

  Object rollback();

}
