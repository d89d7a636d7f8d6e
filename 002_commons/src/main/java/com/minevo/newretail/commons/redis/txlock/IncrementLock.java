/*
 * Compensating counter command for a plain Redis string key that also gives the key a time to
 * live. The constructor limits delta to Long or Double, and execute and rollback choose the
 * matching Redis increment by that runtime type, casting the result to T. Both paths pass through
 * expireIfPersistent, so the expiry is applied only when the key has none.
 */
package com.minevo.newretail.commons.redis.txlock;

import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 事务数值累加并过期
 */
@Data
public class IncrementLock<T> implements TxlockCommand {

  private static final Logger log = LoggerFactory.getLogger(IncrementLock.class);

  private final RedisTemplate<String, Object> redisTemplate;

  private final String key;

  private final Object delta;

  private final long timeout;

  private final TimeUnit unit;

  public IncrementLock(RedisTemplate<String, Object> redisTemplate, String key, T delta, long timeout, TimeUnit unit) {
    // Rejecting other types here lets execute and rollback assume that one of their two branches
    // matches. An int delta is also rejected, because it boxes to Integer.
    if (!((delta instanceof Long) || (delta instanceof Double))) {
      throw new IllegalArgumentException("delta只接收Double或Long类型");
    }
    this.redisTemplate = redisTemplate;
    this.key = key;
    this.delta = delta;
    this.timeout = timeout;
    this.unit = unit;
  }

  @Override
  public T execute() {
    T newValue = null;
    if (delta instanceof Double) {
      newValue = (T) redisTemplate.opsForValue().increment(key, (Double) delta);
    } else if (delta instanceof Long) {
      newValue = (T) redisTemplate.opsForValue().increment(key, (Long) delta);
    }
    return expireIfPersistent(newValue);
  }

  /**
   * 自增后key没有过期时间（新建的，或自增前刚过期又被自增重建的）才设置过期时间，已有的过期时间不延长
   */
  private T expireIfPersistent(T value) {
    // Redis reports -1 for a key that exists without an expiry; a positive value means a TTL is
    // already running.
    if (redisTemplate.getExpire(key) == -1) {
      redisTemplate.expire(key, timeout, unit);
    }
    return value;
  }

  /**
   * Negates delta, so a delta of 5L becomes an increment of -5. The key and its expiry are left in
   * place; a key that expired in between is recreated with the expiry again.
   */
  @Override
  public T rollback() {
    if (delta instanceof Double) {
      log.warn("准备回滚redis: key={}, delat={}", key, -((Double) delta).doubleValue());
      return expireIfPersistent((T) redisTemplate.opsForValue().increment(key, -((Double) delta).doubleValue()));
    } else if (delta instanceof Long) {
      log.warn("准备回滚redis: key={}, delat={}", key, -((Long) delta).longValue());
      return expireIfPersistent((T) redisTemplate.opsForValue().increment(key, -((Long) delta).longValue()));
    }
    return null;
  }
}
