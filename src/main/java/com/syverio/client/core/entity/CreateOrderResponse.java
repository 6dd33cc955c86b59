/*
 * Holds the trade number OrderService parses from a successful order reply.
 */
package com.syverio.client.core.entity;

/**
 * 服务端创建订单的返回
 */
public class CreateOrderResponse {
    private String tradeNo;

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }
}
