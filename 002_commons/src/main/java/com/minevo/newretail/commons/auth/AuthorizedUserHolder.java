/*
 * Reads the tenant id from the Shiro principal bound to the current thread.
 */
package com.minevo.newretail.commons.auth;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;

/**
 * 当前线程通过Shiro授权的用户
 */
public class AuthorizedUserHolder {

    /**
     * 当前用户的租户ID；没有SecurityManager、subject或用户时为null
     */
    public static Long getTenantId() {
        try {
            Object principal = SecurityUtils.getSubject().getPrincipal();
            // A principal of any other type, or none at all, gives null.
            return principal instanceof AuthorizedUser ? ((AuthorizedUser) principal).getTenantId() : null;
        } catch (UnavailableSecurityManagerException e) {
            return null;
        }
    }
}
