/*
 * Defines a fixed set of message kinds, currently only SYS_NOTICE.
 */
package com.minevo.newretail.commons.ws;

/**
 * Constants inserted before SYS_NOTICE would change its ordinal.
 */
public enum WsMessageType {
    /**
     * 系统通知
     */
    SYS_NOTICE,
}
