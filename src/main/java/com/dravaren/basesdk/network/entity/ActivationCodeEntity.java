package com.dravaren.basesdk.network.entity;

/**
 * The goods that an activation code buys.
 */
public class ActivationCodeEntity {
    private long goodsId;
    private String goodsName;
    private int price;
    private int validDays;

    public long getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public int getPrice() {
        return price;
    }

    public int getValidDays() {
        return validDays;
    }
}
