package com.dravaren.vtbrsdk;

import com.dravaren.basesdk.VTBaseConfigure;
import com.dravaren.basesdk.common.UdidType;

/**
 * Settings of the reading SDK; they pass through to the base SDK, so set them before the manager
 * is created.
 */
public class VTBRConfigure {
    /**
     * Takes effect only for managers created after this call.
     */
    public static void setUdidType(UdidType udidType) {
        VTBaseConfigure.setUdidType(udidType);
    }
}
