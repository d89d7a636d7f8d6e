/*
 * Holds the Permission node type of the permission tree.
 */
package com.minevo.newretail.commons.constants;

import java.util.List;

import lombok.Data;

/**
 * 权限定义，权限树见同目录的permissions.json
 */
public class Permissions {

    @Data
    public static class Permission {

        private String name;

        private String code;

        private String fullName;

        /**
         * Child nodes of this permission. Each one is itself a Permission.
         */
        private List<Permission> children;

        /**
         * 会员范围的权限
         */
        private boolean memberScope;
    }
}
