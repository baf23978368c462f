/*
 * Holds the camera and edge-region settings read from a service reply, plus two raw parameter
 * strings left unparsed. Field initializers give defaults of camera 0, no finger mode, a 640 x 480
 * preview and a full-frame ROI. A reply can still leave nested parts null, so callers must run
 * setup() before reading the preview size or the ROI.
 */
package com.dravaren.basesdk.network.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Device parameters sent by the server. A fresh instance holds working defaults, and setup() puts
 * back the defaults for any part the server left out and keeps the ROI inside the preview.
 */
public class DeviceConfigEntity {
    private ProjectParam projectParam = new ProjectParam();
    private EdgeAljParam edgeAljParam = new EdgeAljParam();
    private String cloudParam;
    private List<ImageConfigParam> imageConfigParam = new ArrayList<>();

    public ProjectParam getProjectParam() {
        return projectParam;
    }

    public EdgeAljParam getEdgeAljParam() {
        return edgeAljParam;
    }

    public String getCloudParam() {
        return cloudParam;
    }

    public List<ImageConfigParam> getImageConfigParam() {
        return imageConfigParam;
    }

    /**
     * Null parts are rebuilt from the defaults first, so the clamping below always has a preview
     * size and an ROI to work on.
     */
    public void setup() {
        if (projectParam == null) {
            projectParam = new ProjectParam();
        }
        if (projectParam.previewSize == null) {
            projectParam.previewSize = new Size();
        }
        if (edgeAljParam == null) {
            edgeAljParam = new EdgeAljParam();
        }
        if (edgeAljParam.roi == null) {
            edgeAljParam.roi = new Roi();
        }
        Size preview = projectParam.previewSize;
        Roi roi = edgeAljParam.roi;
        // The origin is clamped into 0..preview size, then the size into what remains. For a 640 x
        // 480 preview, an ROI at x=600 with width 100 keeps x=600 and shrinks to width 40. A
        // negative x becomes 0, and an x of 700 becomes 640 with width 0.
        roi.x = Math.max(0, Math.min(roi.x, preview.width));
        roi.y = Math.max(0, Math.min(roi.y, preview.height));
        roi.width = Math.max(0, Math.min(roi.width, preview.width - roi.x));
        roi.height = Math.max(0, Math.min(roi.height, preview.height - roi.y));
    }

    public static class ProjectParam {
        private int cameraId = 0;
        private boolean isFinger = false;
        private Size previewSize = new Size();

        public int getCameraId() {
            return cameraId;
        }

        public boolean isIsFinger() {
            return isFinger;
        }

        public Size getPreviewSize() {
            return previewSize;
        }
    }

    /**
     * Plain pixel dimensions; the defaults are also what setup() puts back when the reply gives
     * null.
     */
    public static class Size {
        private int width = 640;
        private int height = 480;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class EdgeAljParam {
        private Roi roi = new Roi();

        public Roi getRoi() {
            return roi;
        }
    }

    public static class Roi {
        private int x = 0;
        private int y = 0;
        private int width = 640;
        private int height = 480;

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * The parameter text is kept as a raw string; no parsing happens in this class.
     */
    public static class ImageConfigParam {
        private String parameters;

        public String getParameters() {
            return parameters;
        }
    }
}
