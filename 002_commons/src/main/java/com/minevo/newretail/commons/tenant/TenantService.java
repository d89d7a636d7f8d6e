/*
 * Looks up the tenant code that belongs to a tenant id.
 */
package com.minevo.newretail.commons.tenant;

public interface TenantService {
    String getTenantCode(Long tenantId);
}
