package com.dravaren.basesdk.network.entity;

/**
 * An order and, once a payment way is chosen, that way and its payment parameters.
 */
public class PreOrderInfoEntity {
    private String orderId;
    private long goodsId;
    private int goodsCount;
    private int totalFee;
    /**
     * Empty on the order from createOrder; set, with payInfo, once a payment way is chosen.
     */
    private String payType;
    private String payInfo;

    public String getOrderId() {
        return orderId;
    }

    public long getGoodsId() {
        return goodsId;
    }

    public int getGoodsCount() {
        return goodsCount;
    }

    public int getTotalFee() {
        return totalFee;
    }

    public String getPayType() {
        return payType;
    }

    public String getPayInfo() {
        return payInfo;
    }
}
