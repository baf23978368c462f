package com.dravaren.basesdk.network.entity;

/**
 * An order to be paid by scanning codeUrl.
 */
public class PayCodeOrderInfoEntity {
    private String orderId;
    private int totalFee;
    private String codeUrl;

    public String getOrderId() {
        return orderId;
    }

    public int getTotalFee() {
        return totalFee;
    }

    /**
     * The payment link that is shown as a QR code to be scanned.
     */
    public String getCodeUrl() {
        return codeUrl;
    }
}
