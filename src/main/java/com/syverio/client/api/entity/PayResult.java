/*
 * Immutable payment outcome handed to PayCallBack; every field is fixed once in the constructor.
 */
package com.syverio.client.api.entity;

/**
 * 支付结果，xgTradeNo 为服务端订单号，channelCode/channelMsg 为渠道返回
 */
public class PayResult {
    /**
     * When OrderService cannot create an order, this is the server's code or the HTTP status, or
     * -1 when no answer came; the trade and channel fields are then empty strings.
     */
    private final int code;
    private final String msg;
    private final String gameTradeNo;
    private final String xgTradeNo;
    private final String channelCode;
    private final String channelMsg;

    public PayResult(int code, String msg, String gameTradeNo, String xgTradeNo, String channelCode, String channelMsg) {
        this.code = code;
        this.msg = msg;
        this.gameTradeNo = gameTradeNo;
        this.xgTradeNo = xgTradeNo;
        this.channelCode = channelCode;
        this.channelMsg = channelMsg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getGameTradeNo() {
        return gameTradeNo;
    }

    public String getXgTradeNo() {
        return xgTradeNo;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getChannelMsg() {
        return channelMsg;
    }
}
