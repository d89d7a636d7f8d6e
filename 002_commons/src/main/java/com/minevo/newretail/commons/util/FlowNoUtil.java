/*
 * Hands out sequence numbers from Redis counters, where each call atomically increments a key so
 * that concurrent callers never get the same value. Daily counters restart at 1 for each date,
 * eternal counters never reset, and nextNumber counters expire after a time the caller gives. The
 * padded variants zero-fill the result to a width.
 */
package com.minevo.newretail.commons.util;

import com.minevo.experiment.commons.util.SpringContextUtils;
import com.minevo.newretail.commons.constants.Constants;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.RedisTemplate;

public class FlowNoUtil {
    private static RedisTemplate<String, Object> redisTemplate;

    private static RedisTemplate<String, Object> getTemplate() {
        // The template is looked up from the Spring context on first use and cached in this static
        // field.
        if (redisTemplate == null) {
            redisTemplate = (RedisTemplate<String, Object>) SpringContextUtils.getBean(RedisTemplate.class);
        }
        return redisTemplate;
    }

    public static Long next(@NonNull String key) {
        String datePrefix = Constants.FORMAT_DATE.format(new Date());
        String flowKey = "NEWRETAIL:FLOWNO:" + key + ":" + datePrefix;
        long value = getTemplate().opsForValue().increment(flowKey, 1);
        // The expiry is set only when the counter was just created, so it runs one day from the
        // first number of that date.
        if (value == 1) {
            getTemplate().expire(flowKey, 1, TimeUnit.DAYS);
        }
        return value;
    }

    public static String next(@NonNull String key, int length) {
        Long value = next(key);
        // leftPad fills but never cuts: 7 with length 4 gives "0007", while 12345 stays "12345".
        return StringUtils.leftPad(value.toString(), length, '0');
    }

    public static Long nextEternal(@NonNull String key) {
        String flowKey = "NEWRETAIL:FLOWNO::" + key;
        long value = getTemplate().opsForValue().increment(flowKey, 1);
        return value;
    }

    public static String nextEternal(@NonNull String key, int length) {
        Long value = nextEternal(key);
        return StringUtils.leftPad(value.toString(), length, '0');
    }

    public static Long nextNumber(@NonNull String key, @NonNull Long expireTime) {
        String flowKey = "NEWRETAIL:FLOWNO:" + key;
        long value = getTemplate().opsForValue().increment(flowKey, 1);
        if (value == 1) {
            // As with the daily counter, expireTime counts from the first number handed out, not
            // from the latest.
            getTemplate().expire(flowKey, expireTime, TimeUnit.MILLISECONDS);
        }
        return value;
    }
}
