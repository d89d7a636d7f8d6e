/*
 * Serializable Shiro principal that carries the logged-in user's tenant id.
 */
package com.minevo.newretail.commons.auth;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Shiro登录主体，Realm以它作为principal
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthorizedUser implements Serializable {

    private Long tenantId;
}
