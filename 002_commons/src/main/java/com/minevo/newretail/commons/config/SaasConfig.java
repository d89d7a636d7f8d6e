/*
 * Holds the SaaS mode flag read from app.saas, which is false when the property is unset.
 */
package com.minevo.newretail.commons.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * SaaS模式开关，默认关闭
 */
@Configuration
public class SaasConfig {

    /**
     * There is no setter, so tests change the flag through reflection and must reset it.
     */
    @Value("${app.saas:false}")
    private boolean saas;

    public boolean isSaas() {
        return saas;
    }
}
