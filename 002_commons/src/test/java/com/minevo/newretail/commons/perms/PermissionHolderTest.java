/*
 * Checks the tree loaded from permissions.json: two top-level nodes, full names joined with colons
 * down from the root, null for an unknown code, and the list of member-scope codes.
 */
package com.minevo.newretail.commons.perms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class PermissionHolderTest {

    @Test
    void buildsTreeFromPermissionsJson() throws Exception {
        PermissionHolder holder = new PermissionHolder();
        // The holder is built outside Spring, so its loading step has to be called by hand.
        holder.afterPropertiesSet();

        assertEquals(2, holder.getPermissions().size());
        assertEquals("商品", holder.getPermissionFullName("goods"));
        assertEquals("商品:编辑", holder.getPermissionFullName("goods_edit"));
        assertEquals("会员:积分", holder.getPermissionFullName("member_points"));
        assertNull(holder.getPermissionFullName("nope"));
        assertEquals(Collections.singletonList("member_points"), holder.getMemberPermissions());
    }
}
