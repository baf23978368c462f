/*
 * Forwards the surface lifecycle of an aspect-ratio surface view to one optional listener, so
 * camera code can attach a preview when the surface exists and detach it when the surface goes
 * away. Each constructor registers the view itself as its holder's callback. The three surface
 * events then call the matching listener method, and do nothing while no listener is set. The
 * changed event drops its format and size, and only the created event passes the holder on.
 */
package com.jallanex.bantong.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.jallanex.bantong.view.ratio.AspectRatioSurfaceView;

public class VTCameraPreview extends AspectRatioSurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = VTCameraPreview.class.getSimpleName();
    private Context           mContext;
    private SurfaceStateCallback mSurfaceStateCallback;

    public VTCameraPreview(Context context) {
        super(context);
        mContext = context;
        // Registering in every constructor means the callbacks fire whether the view is built in
        // code or inflated from a layout.
        getHolder().addCallback(this);
    }

    public VTCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        getHolder().addCallback(this);
    }

    public VTCameraPreview(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        mContext = context;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mSurfaceStateCallback != null) {
            mSurfaceStateCallback.onSurfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mSurfaceStateCallback != null) {
            mSurfaceStateCallback.onSurfaceChanged();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mSurfaceStateCallback != null) {
            mSurfaceStateCallback.onSurfaceDestroyed();
        }
    }

    /**
     * One listener slot: a new listener replaces the old one, and null stops all forwarding.
     */
    public void setSurfaceStateCallback(SurfaceStateCallback cb) {
        mSurfaceStateCallback = cb;
    }

    public interface SurfaceStateCallback {
        void        onSurfaceCreated(SurfaceHolder holder);
        void        onSurfaceChanged();
        void        onSurfaceDestroyed();
    }
}
