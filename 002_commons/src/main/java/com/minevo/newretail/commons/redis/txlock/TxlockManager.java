/*
 * Static entry point for reversible Redis changes. Each public helper fetches the RedisTemplate
 * bean, wraps the arguments in a command and runs it through addAndExecute, which records it in a
 * per-thread list. rollback later undoes that list and clear discards it; TxlockAspect calls one
 * or the other when a Txlock method or its transaction ends. Commands recorded outside such a
 * method stay on the thread until something calls clear or rollback.
 */
package com.minevo.newretail.commons.redis.txlock;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.google.common.collect.Lists;
import com.minevo.experiment.commons.util.SpringContextUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 事务锁-命令管理器
 */
public class TxlockManager {

  private static final Logger log = LoggerFactory.getLogger(TxlockManager.class);

  private static final ThreadLocal<List<TxlockCommand>> HOLDER = new ThreadLocal<>();

  /**
   * 事务性增加Hash
   */
  public static Long hincrement(@NonNull String key, @NonNull String hashKey, long occur) {
    RedisTemplate<String, Object> redisTemplate = (RedisTemplate<String, Object>) SpringContextUtils.getBean(RedisTemplate.class);
    HashIncrementLock lock = new HashIncrementLock(redisTemplate, key, hashKey, occur);
    return (Long) addAndExecute(lock);
  }

  /**
   * 事务性自增并过期
   */
  public static Long increment(@NonNull String key, long occur, long timeout, TimeUnit unit) {
    RedisTemplate<String, Object> redisTemplate = (RedisTemplate<String, Object>) SpringContextUtils.getBean(RedisTemplate.class);
    // occur boxes to Long here, which satisfies the type check in IncrementLock.
    IncrementLock<Long> lock = new IncrementLock(redisTemplate, key, occur, timeout, unit);
    return (Long) addAndExecute(lock);
  }

  /**
   * 事务性自增并过期
   */
  public static Double increment(@NonNull String key, double occur, long timeout, TimeUnit unit) {
    RedisTemplate<String, Object> redisTemplate = (RedisTemplate<String, Object>) SpringContextUtils.getBean(RedisTemplate.class);
    IncrementLock<Double> lock = new IncrementLock(redisTemplate, key, occur, timeout, unit);
    return (Double) addAndExecute(lock);
  }

  /**
   * 事务性设置值
   */
  public static Boolean setIfAbsent(@NonNull String key, Object value, long timeout, TimeUnit unit) {
    RedisTemplate<String, Object> redisTemplate = (RedisTemplate<String, Object>) SpringContextUtils.getBean(RedisTemplate.class);
    SetIfAbsentLock lock = new SetIfAbsentLock(redisTemplate, key, value, timeout, unit);
    return (Boolean) addAndExecute(lock);
  }

  public static void rollback() {
    List<TxlockCommand> locks = HOLDER.get();
    if (CollectionUtils.isNotEmpty(locks)) {
      // Rollbacks run in the order the commands were recorded. A failing one is logged and skipped
      // so that the rest still run.
      locks.forEach(lock -> {
        try {
          lock.rollback();
        } catch (Exception e) {
          log.error("", e);
        }
      });
    }
    clear();
  }

  private static Object addAndExecute(TxlockCommand lock) {
    // execute runs before the command is recorded, so a command whose Redis call throws is never
    // recorded and never rolled back.
    Object ret = lock.execute();
    if (HOLDER.get() == null) {
      HOLDER.set(Lists.newArrayList());
    }
    HOLDER.get().add(lock);
    return ret;
  }

  public static void clear() {
    // Removing the entry leaves nothing behind for the next task on a pooled thread.
    HOLDER.remove();
  }

}
