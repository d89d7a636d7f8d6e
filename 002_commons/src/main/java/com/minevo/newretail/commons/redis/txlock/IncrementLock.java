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

  /**
   * Only Long or Double is accepted, so execute and rollback always take one of their two
   * branches.
   */
  public IncrementLock(RedisTemplate<String, Object> redisTemplate, String key, T delta, long timeout, TimeUnit unit) {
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
    // 自增前判断key是否存在，新建的key才设置过期时间
    final boolean exists = redisTemplate.hasKey(key);
    // Double uses INCRBYFLOAT and Long uses INCRBY. The stored value must already be numeric or
    // absent.
    if (delta instanceof Double) {
      newValue = (T) redisTemplate.opsForValue().increment(key, (Double) delta);
    } else if (delta instanceof Long) {
      newValue = (T) redisTemplate.opsForValue().increment(key, (Long) delta);
    }
    if (!exists) {
      redisTemplate.expire(key, timeout, unit);
    }
    return newValue;
  }

  /**
   * Negates delta, so a delta of 5L becomes an increment of -5. The key and its expiry are left in
   * place.
   */
  @Override
  public T rollback() {
    if (delta instanceof Double) {
      log.warn("准备回滚redis: key={}, delat={}", key, -((Double) delta).doubleValue());
      return (T) redisTemplate.opsForValue().increment(key, -((Double) delta).doubleValue());
    } else if (delta instanceof Long) {
      log.warn("准备回滚redis: key={}, delat={}", key, -((Long) delta).longValue());
      return (T) redisTemplate.opsForValue().increment(key, -((Long) delta).longValue());
    }
    // Not reached, because the constructor rejects other delta types.
    return null;
  }
}
