/*
 * Rejects a repeated request by reserving its "tran-id" header value as a Redis key for one
 * minute. check throws when that key already exists, and clear deletes it so the same id is
 * accepted again. A request without the header, or with a blank one, is neither checked nor
 * cleared.
 */
package com.minevo.newretail.commons.request;

import com.minevo.experiment.commons.exception.ServiceException;
import com.minevo.newretail.commons.exception.MyExceptionCode;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class DuplicateRequestChecker {

    @Autowired(required = false)
    private RedisTemplate<String, Object> redisTemplate;

    public void check(@NonNull HttpServletRequest request) {
        String tranId = request.getHeader("tran-id");
        if (StringUtils.isNotBlank(tranId)) {
            // setIfAbsent is atomic in Redis, so of two concurrent requests carrying the same id
            // only one stores the key. The key expires after one minute, after which the id passes
            // again.
            boolean ret = redisTemplate.opsForValue().setIfAbsent("NEWRETAIL:REQUEST_ID:" + tranId, true, 1, TimeUnit.MINUTES);
            if (!ret) {
                throw new ServiceException(MyExceptionCode.dumplicateRequest, tranId);
            }
        }
    }

    public void clear(HttpServletRequest request) {
        String tranId = request.getHeader("tran-id");
        if (StringUtils.isNotBlank(tranId)) {
            try {
                // Errors while deleting are swallowed so clearing cannot fail the caller; a key
                // left behind still expires after its minute.
                redisTemplate.delete("NEWRETAIL:REQUEST_ID:" + tranId);
            } catch (Throwable ignored) {
            }
        }
    }
}
