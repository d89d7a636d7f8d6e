/*
 * Sets a Redis key with an expiry only if it is absent, as a transaction step that can be undone.
 * Rollback deletes the key only when this instance's execute created it, so a key that someone
 * else set survives.
 */
package com.minevo.newretail.commons.redis.txlock;

import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 事务性设置值并过期，可回滚
 */
@Data
public class SetIfAbsentLock implements TxlockCommand {

  private static final Logger log = LoggerFactory.getLogger(SetIfAbsentLock.class);

  private final RedisTemplate<String, Object> redisTemplate;

  private final String key;

  private final Object value;

  private final long timeout;

  private final TimeUnit unit;

  /**
   * execute是否设置了key，只回滚自己设置的值
   */
  private boolean set;

  @Override
  public Boolean execute() {
    Boolean ret = redisTemplate.opsForValue().setIfAbsent(key, value, timeout, unit);
    // A null reply counts as not set.
    set = Boolean.TRUE.equals(ret);
    return ret;
  }

  @Override
  public Boolean rollback() {
    if (!set) {
      return false;
    }
    log.warn("准备回滚redis: key={}", key);
    // Returns whether the delete actually removed the key.
    return redisTemplate.delete(key);
  }
}
