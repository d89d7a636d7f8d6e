package com.minevo.newretail.commons.exception;

/**
 * 业务错误码
 */
public enum MyExceptionCode {
    /**
     * 重复请求
     */
    dumplicateRequest,
    /**
     * 租户不存在
     */
    tenantNotFound,
}
