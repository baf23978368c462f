/*
 * SurfaceView that sizes itself to the camera preview's width-to-height ratio from DeviceConfig,
 * shrinking one side so the result fits the space it is measured into.
 */
package com.jallanex.bantong.view.ratio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.dravaren.basesdk.common.DeviceConfig;

/**
 * A SurfaceView that keeps the camera preview's aspect ratio inside the space it is given.
 */
public class AspectRatioSurfaceView extends SurfaceView {

    public AspectRatioSurfaceView(Context context) {
        super(context);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float ratio = (float) DeviceConfig.getPreviewWidth() / DeviceConfig.getPreviewHeight();
        // When either side measures zero, the sizes are passed through unchanged.
        if (width > 0 && height > 0) {
            // Too wide for the ratio, width shrinks: 1000 by 600 at 4/3 becomes 800 by 600;
            // otherwise height shrinks: 600 by 600 becomes 600 by 450.
            if (width > height * ratio) {
                width = (int) (height * ratio);
            } else {
                height = (int) (width / ratio);
            }
        }
        setMeasuredDimension(width, height);
    }
}
