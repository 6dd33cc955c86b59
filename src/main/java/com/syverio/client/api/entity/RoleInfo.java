/*
 * Mutable role description the game passes to the role events, which SYVERIO forwards unchanged to
 * the channel.
 */
package com.syverio.client.api.entity;

/**
 * 游戏角色信息
 */
public class RoleInfo {
    /**
     * All fields start null and nothing here validates them; the channel receives whatever was
     * set.
     */
    private String uid;
    private String roleId;
    private String roleName;
    private String serverId;
    /**
     * Plain display text set alongside serverId; no check ties the two together.
     */
    private String serverName;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
