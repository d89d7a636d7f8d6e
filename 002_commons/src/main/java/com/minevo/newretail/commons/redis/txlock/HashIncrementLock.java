/*
 * Compensating command for one Redis hash field: execute adds delta and rollback adds its
 * negation. With delta 3 on a field holding 10, execute gives 13 and rollback subtracts 3 again,
 * so increments made by others in between are kept rather than overwritten.
 */
package com.minevo.newretail.commons.redis.txlock;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 事务性Hash自增，可回滚
 */
@Data
public class HashIncrementLock implements TxlockCommand {

  private static final Logger log = LoggerFactory.getLogger(HashIncrementLock.class);

  private final RedisTemplate<String, Object> redisTemplate;

  private final String key;

  private final long delta;

  private final String hashKey;

  public HashIncrementLock(RedisTemplate<String, Object> redisTemplate, String key, String hashKey, long delta) {
    this.redisTemplate = redisTemplate;
    this.key = key;
    this.delta = delta;
    this.hashKey = hashKey;
  }

  @Override
  public Long execute() {
    return redisTemplate.opsForHash().increment(key, hashKey, delta);
  }

  @Override
  public Long rollback() {
    log.warn("准备回滚redis: key={}, hashkey={}, delat={}", key, hashKey, -delta);
    // Returns the field value after the reversal.
    return redisTemplate.opsForHash().increment(key, hashKey, -delta);
  }
}
