/*
 * Mutable payment request the game fills; OrderService.createOrder sends each field as a
 * same-named parameter when asking the server for an order.
 */
package com.syverio.client.api.entity;

/**
 * 游戏传入的支付信息
 */
public class PayInfo {
    /**
     * The game's own order number; also copied into the PayResult when order creation fails.
     */
    private String gameTradeNo;
    private String roleId;
    private String roleName;
    private String serverId;
    /**
     * Sent unchanged as productId in the order request; nothing here validates it.
     */
    private String productId;

    public String getGameTradeNo() {
        return gameTradeNo;
    }

    public void setGameTradeNo(String gameTradeNo) {
        this.gameTradeNo = gameTradeNo;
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

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
