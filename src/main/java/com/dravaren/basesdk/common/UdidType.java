package com.dravaren.basesdk.common;

/**
 * Which identifier DeviceIdentity builds the device id from.
 */
public enum UdidType {
    /**
     * Chosen through VTBRConfigure.setUdidType before the manager is created.
     */
    DRAVAREN_ID,
    MAC_ADDRESS,
    SERIAL_NUMBER
}
