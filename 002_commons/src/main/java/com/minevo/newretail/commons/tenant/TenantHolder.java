/*
 * Keeps the current tenant id per thread, plus one saved earlier value, so that closing a nested
 * setTenantId in try-with-resources brings the outer id back. getTenantId falls back to the
 * authorized user's tenant when no id is set here. isRoot compares that resolved id with the root
 * tenant constant. getTenantCodeFromRequest separately reads a tenant code from the current HTTP
 * request.
 */
package com.minevo.newretail.commons.tenant;

import com.minevo.experiment.commons.util.SpringContextUtils;
import com.minevo.newretail.commons.auth.AuthorizedUserHolder;
import com.minevo.newretail.commons.constants.Constants;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.Nullable;

public class TenantHolder implements AutoCloseable {

    private static final ThreadLocal<Long> TENANT_HOLDER = new ThreadLocal<>();
    private static final ThreadLocal<Long> PRIOR_TENANT_HOLDER = new ThreadLocal<>();

    private TenantHolder() {
    }

    /**
     * The current id is saved as the prior only when it is non-null, and only one level is kept.
     * After setting 1, 2 and 3, closing the third restores 2, but closing the second then leaves
     * no id rather than restoring 1.
     */
    public static TenantHolder setTenantId(Long tenantId) {
        Long priorTenantId = TENANT_HOLDER.get();
        if (priorTenantId != null) {
            PRIOR_TENANT_HOLDER.set(priorTenantId);
        }
        // A null id clears the thread's value, so getTenantId then falls back to the authorized
        // user.
        if (tenantId != null) {
            TENANT_HOLDER.set(tenantId);
        } else {
            TENANT_HOLDER.remove();
        }
        return new TenantHolder();
    }

    /**
     * Restores the saved prior id if there is one, otherwise leaves the thread with no id, and in
     * both cases drops the saved prior.
     */
    public static void removeTenantId() {
        TENANT_HOLDER.remove();
        Long priorTenantId = PRIOR_TENANT_HOLDER.get();
        if (priorTenantId != null) {
            TENANT_HOLDER.set(priorTenantId);
        }
        PRIOR_TENANT_HOLDER.remove();
    }

    @Nullable
    public static Long getTenantId() {
        Long tenantId = TENANT_HOLDER.get();
        if (tenantId != null) {
            return tenantId;
        }
        tenantId = AuthorizedUserHolder.getTenantId();
        if (tenantId != null) {
            return tenantId;
        }
        return null;
    }

    public static boolean isRoot() {
        return Objects.equals(Constants.ROOT_TENANT_ID, getTenantId());
    }

    /**
     * Checks the header, then the request attribute, then the parameter, and returns the first one
     * found. Header and parameter must be non-blank, while the attribute only has to be non-null.
     * Returns null when no current request is available.
     */
    public static String getTenantCodeFromRequest() {
        HttpServletRequest request = SpringContextUtils.getRequest();
        if (request == null) {
            return null;
        }
        final String tenantHeader = request.getHeader("tenant");
        if (StringUtils.isNotBlank(tenantHeader)) {
            return tenantHeader;
        }
        final Object tenantObj = request.getAttribute("tenant");
        if (tenantObj != null) {
            return tenantObj.toString();
        }
        final String tenantParam = request.getParameter("tenant");
        if (StringUtils.isNotBlank(tenantParam)) {
            return tenantParam;
        }
        return null;
    }

    @Override
    public void close() {
        removeTenantId();
    }

    /**
     * Prints 123, 456 and 123, then whatever AuthorizedUserHolder supplies once both blocks have
     * closed.
     */
    public static void main(String[] args) {
        try (TenantHolder tenantHolder = TenantHolder.setTenantId(123L)) {
            System.out.println("outer appid=" + TenantHolder.getTenantId());
            try (TenantHolder tenantHolder2 = TenantHolder.setTenantId(456L)) {
                System.out.println("inner appid=" + TenantHolder.getTenantId());
            }
            System.out.println("last appid=" + TenantHolder.getTenantId());
        }
        System.out.println("appid=" + TenantHolder.getTenantId());
    }
}
