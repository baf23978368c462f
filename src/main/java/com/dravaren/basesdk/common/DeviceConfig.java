/*
 * Holds the device configuration entity in a static field and exposes its camera, preview,
 * region-of-interest, cloud and image settings through static getters. Until setConfig receives a
 * non-null entity, each getter reads from a freshly built default entity instead.
 */
package com.dravaren.basesdk.common;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.network.entity.DeviceConfigEntity;

import java.util.List;

public class DeviceConfig {

    public static final int DEVICE_ID_DEFAULT = 0xB1;
    public static final int DEVICE_ID_NONE = 0xB0;

    private static final String TAG = "DeviceConfig";
    @Nullable
    private static DeviceConfigEntity config;

    /**
     * Builds a new default entity on every call while nothing is set, so the default is never
     * stored.
     */
    private static DeviceConfigEntity getConfig() {
        if (null == config) {
            return new DeviceConfigEntity();
        } else {
            return config;
        }
    }

    /**
     * A null argument is ignored and keeps the previous entity; a non-null one is stored and then
     * its setup runs.
     */
    public static void setConfig(DeviceConfigEntity config){
        if (null != config){
            DeviceConfig.config = config;
            DeviceConfig.config.setup();
        }
    }

    public static int getCameraId() {
        return getConfig().getProjectParam().getCameraId();
    }

    public static boolean isSupportFinger() {
        return getConfig().getProjectParam().isIsFinger();
    }

    public static int getPreviewWidth() {
        return getConfig().getProjectParam().getPreviewSize().getWidth();
    }

    public static int getPreviewHeight() {
        return getConfig().getProjectParam().getPreviewSize().getHeight();
    }

    public static int getRoiX() {
        return getConfig().getEdgeAljParam().getRoi().getX();
    }

    public static int getRoiY() {
        return getConfig().getEdgeAljParam().getRoi().getY();
    }

    public static int getRoiWidth() {
        return getConfig().getEdgeAljParam().getRoi().getWidth();
    }

    public static int getRoiHeight() {
        return getConfig().getEdgeAljParam().getRoi().getHeight();
    }

    public static String getCloudParams(){
        return getConfig().getCloudParam();
    }

    /**
     * The deviceId argument does not affect the result: the first image parameter entry is
     * returned, and null when the list is null or empty.
     */
    @Nullable
    public static String getImageParams(int deviceId) {
        List<DeviceConfigEntity.ImageConfigParam> imageParams = getConfig().getImageConfigParam();
        if ((null == imageParams) || imageParams.isEmpty()) {
            return null;
        } else {
            return imageParams.get(0).getParameters();
        }
    }
}
