package com.minevo.newretail.commons;

import com.minevo.newretail.commons.tenant.TenantService;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication(scanBasePackages = "com.minevo")
public class TestApplication {

    /**
     * Stands for the application's tenant service: tenant 1 has the code shop1, others none.
     */
    @Bean
    public TenantService tenantService() {
        return tenantId -> tenantId == 1L ? "shop1" : null;
    }
}
