/*
 * Keeps one process-wide legacy Camera in a static field and wraps its lifecycle. openCamera opens
 * and configures it, startPreviewDisplay binds it to a surface and starts the preview, the preview
 * and capture helpers act on it, and releaseCamera frees it. Most methods silently do nothing
 * while no camera is open, but openCamera and startPreviewDisplay throw instead. openCamera must
 * be followed by releaseCamera before it can be called again.
 */
package com.jallanex.bantong.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 相机、SurfaceView的一些管理工具
 */
public class CameraUtils {
    // 摄像头对象
    private static Camera mCamera;

    /**
     * 打开相机
     */
    public static void openCamera(int which, int width, int height, Context context) {
        // A second open without releaseCamera fails here instead of opening another handle.
        if (mCamera != null) {
            throw new RuntimeException("camera already initialized!");
        }

        // On a device with a single camera, the requested index is ignored and index 0 is used.
        if (Camera.getNumberOfCameras() == 1) {
            which = 0;
        }

        mCamera = Camera.open(which);
        if (mCamera == null) {
            throw new RuntimeException("Unable to open camera");
        }

        Camera.Parameters parms = mCamera.getParameters();

        // 设置录像提示
        parms.setRecordingHint(true);
        // 设置camera预览的大小
        parms.setPreviewSize(width, height);
        //设置图片大小
        parms.setPictureSize(width, height);
        // Camera.setParameters throws a RuntimeException if the device rejects the given preview
        // or picture size.
        mCamera.setParameters(parms);

        // 竖屏时将预览旋转90度
        if (!ScreenUtil.isLand(context)) {
            // Portrait screens get a 90 degree display rotation; landscape keeps the default
            // orientation.
            mCamera.setDisplayOrientation(90);
        }
    }

    /**
     * 获取相机图像数据
     */
    public static void takePicture(Camera.PreviewCallback previewCallback) {
        if (mCamera != null) {
            // Installs a per-frame callback that receives preview data while the preview runs; no
            // still picture is taken.
            mCamera.setPreviewCallback(previewCallback);
        }
    }

    /**
     * 照相
     */
    public static void takePicture(Camera.ShutterCallback shutterCallback,
                            Camera.PictureCallback rawPictureCallback,
                            Camera.PictureCallback pictureCallback) {
        if (mCamera != null) {
            mCamera.takePicture(shutterCallback, rawPictureCallback, pictureCallback);
        }
    }

    /**
     * 停止预览
     */
    public static void stopPreview() {
        if (mCamera != null) {
            // The frame callback is cleared before stopping, so no further frames are delivered.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    /**
     * 开启预览
     */
    public static void startPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
        }
    }

    /**
     * 停止预览并释放相机
     */
    public static void releaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                // Clearing the field is what lets openCamera run again; an exception from any
                // earlier step is ignored.
                mCamera = null;
            }catch (Exception e) {

            }
        }
    }

    /**
     * 把拍摄实时数据传输到surfaceView中供我们预览
     */
    public static void startPreviewDisplay(SurfaceHolder surfaceHolder) {
        if (null == mCamera) {
            throw new IllegalStateException("Camera must be set when start preview");
        }

        try {
            // An IOException while binding the surface is only printed, and the preview is then
            // not started.
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }
}
