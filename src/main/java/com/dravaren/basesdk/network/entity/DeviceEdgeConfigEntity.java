package com.dravaren.basesdk.network.entity;

/**
 * Edge settings of the device; huibenUrl is the base of the read-record page.
 */
public class DeviceEdgeConfigEntity {
    /**
     * Kept as sent; nothing here checks that it is a full address.
     */
    private String huibenUrl;

    public String getHuibenUrl() {
        return huibenUrl;
    }
}
