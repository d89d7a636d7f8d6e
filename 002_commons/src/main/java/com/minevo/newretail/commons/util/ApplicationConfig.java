/*
 * Holds the app.* settings read from Spring properties and hands them out through getters, with
 * each unset string setting defaulting to empty and debug to false. getDomain is the only getter
 * that computes a value: in SaaS mode it puts the current tenant's code, found through
 * TenantHolder and TenantService, into the configured domain. getHost strips the scheme and the
 * "/newretail" segment from that result.
 */
package com.minevo.newretail.commons.util;

import com.minevo.experiment.commons.exception.ServiceException;
import com.minevo.newretail.commons.config.SaasConfig;
import com.minevo.newretail.commons.exception.MyExceptionCode;
import com.minevo.newretail.commons.tenant.TenantHolder;
import com.minevo.newretail.commons.tenant.TenantService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class ApplicationConfig {
    /**
     * Injected lazily, so the real bean is looked up only when getDomain first asks for a tenant
     * code.
     */
    @Autowired
    @Lazy
    private TenantService tenantService;

    @Autowired
    private SaasConfig saasConfig;

    @Value("${app.version:}")
    private String version;

    @Value("${app.domain:}")
    private String domain;

    @Value("${app.seach-domain:}")
    private String seachDomain;

    @Value("${app.debug:false}")
    private boolean debug;

    @Value("${app.merchant.appId:}")
    private String appId;

    @Value("${app.merchant.appSecret:}")
    private String appSecret;

    @Value("${app.instance-id:}")
    private Long instanceId;

    public boolean isSaas() {
        return saasConfig.isSaas();
    }

    public String getHost() {
        String domain = getDomain();
        if (StringUtils.isNotBlank(domain)) {
            domain = domain.replaceAll("https://", "")
                    .replaceAll("http://", "")
                    .replaceAll("/newretail", "");
        }
        return domain;
    }

    public String getDomain() {
        if (saasConfig.isSaas() && !StringUtils.isBlank(domain)) {
            Long tenantId = TenantHolder.getTenantId();
            // Outside a tenant context the shared domain is returned as it is.
            if(tenantId == null) {
                return domain;
            }
            String code = tenantService.getTenantCode(tenantId);
            if (StringUtils.isBlank(code)) {
                // In SaaS mode a tenant id with no code is an error rather than a silent fallback
                // to the shared domain.
                throw new ServiceException(MyExceptionCode.tenantNotFound, tenantId);
            }
            return domain.replaceFirst("/newretail", "/" + code + "/newretail");
        }
        return domain;
    }

    public String getVersion() {
        return version;
    }

    public String getSeachDomain() {
        return seachDomain;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public Long getInstanceId() {
        return instanceId;
    }
}
