/*
 * Loads a permission tree from permissions.json once at Spring startup and serves lookups from it.
 * afterPropertiesSet runs the steps in a required order: it reads the raw JSON, parses it and
 * stamps each node with a colon-joined full name, indexes every node of the tree by code, and then
 * collects the codes flagged as member-scoped from that index. The getters return state built by
 * that run, so they return null if called before Spring initializes the bean.
 */
package com.minevo.newretail.commons.perms;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minevo.experiment.commons.exception.ServiceException;
import com.minevo.experiment.commons.util.JsonUtil;
import com.minevo.newretail.commons.constants.Permissions;
import com.minevo.newretail.commons.constants.Permissions.Permission;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class PermissionHolder implements InitializingBean {
  
  private static final Logger log = LoggerFactory.getLogger(PermissionHolder.class);
  
  private static final String PERMISSIONS_JSON = "permissions.json";
  
  private String permissionsContent;
  
  private List<Permission> permissions;
  
  private List<String> memberPermissions;  
  
  private Map<String, Permission> permissionMap;
  
  /**
   * Walks the tree depth-first and builds each full name from its parent's, so a root named order
   * with a child view yields order and order:view. A blank parentName means the name gets no
   * prefix.
   */
  private static void resetFullName(Permission parent, String parentName) {
    parent.setFullName((StringUtils.isBlank(parentName) ? "" : parentName + ":") + parent.getName());
    if (parent.getChildren() != null) {
      parent.getChildren().forEach(p -> {
        resetFullName(p, parent.getFullName());
      });
    }
  }
  
  /**
   * Returns null for a code that is not in the tree.
   */
  public String getPermissionFullName(@NonNull String permissionCode) {
    final Permission permission = permissionMap.get(permissionCode);
    return permission == null ? null : permission.getFullName();
  }
  
  private void initPermissionContent() {  
    // The resource name is resolved relative to the package of Permissions, not of this class.
    try (final InputStream input = Permissions.class.getResourceAsStream(PERMISSIONS_JSON)) {
      this.permissionsContent = IOUtils.toString(input, "utf-8");
    } catch (final IOException e) {
      log.error("", e);
    }
  }
  
  private void initPermissions() {
    try {
      // Any parse failure is rethrown as ServiceException, which aborts bean startup.
      List<Permission> perms = JsonUtil.toList(this.getPermissionsContent(), Permission.class);
      if (perms != null) {
        perms.forEach(p -> {
          resetFullName(p, "");
        });
      }
      this.permissions = Collections.unmodifiableList(perms);
    } catch (final Exception e) {
      throw new ServiceException(e);
    }
  }
  
  private void initPermissionMap(Permission permission) {
    // A repeated code keeps the node visited last, because later puts overwrite earlier ones.
    this.permissionMap.put(permission.getCode(), permission);
    if (permission.getChildren() != null) {
      permission.getChildren().forEach(p -> {
        initPermissionMap(p);
      });
    }
  }
  
  private void initMemberPermissions() {
    this.memberPermissions = Lists.newArrayList();
    // The list follows HashMap iteration order, not the order in the file.
    permissionMap.values().forEach(perm -> {  
      if (perm.isMemberScope()) {
        this.memberPermissions.add(perm.getCode());
      }
    });
  }
  
  @Override
  public void afterPropertiesSet() throws Exception {
    this.initPermissionContent();
    this.initPermissions();
    this.permissionMap = Maps.newHashMap();
    this.permissions.forEach(p -> {
      this.initPermissionMap(p);
    });
    this.initMemberPermissions();
  }

  public String getPermissionsContent() {
    return this.permissionsContent;
  }

  public List<Permission> getPermissions() {
    return this.permissions;
  }

  public List<String> getMemberPermissions() {
    return this.memberPermissions;
  }
}
