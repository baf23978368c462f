package com.dravaren.basesdk.network.entity;

/**
 * Payment state of an order: 0 unpaid, 1 paid.
 */
public class PayOrderStatusEntity {
    private String orderId;
    /**
     * Only 1 means paid; treat 0 as still open.
     */
    private int state;

    public String getOrderId() {
        return orderId;
    }

    public int getState() {
        return state;
    }
}
