/*
 * Stand-in for the BGAQRCode-Android library (cn.bingoogolapple.qrcode.core.QRCodeView), written
 * for this project because no Maven registry serves it. It shows the back camera's preview
 * (android.hardware.Camera in a SurfaceView) under a ScanBoxView, hands preview frames and picture
 * files to the subclass's decoder on a background thread, and reports results, camera errors and
 * dark/bright changes to a Delegate through the main looper. It has only the members the app
 * calls, plus the two decode hooks its subclass fills in.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stub never sets the camera's display orientation, focus mode or preview size, and has no
 * flashlight switch or front-camera choice, all of which the library's QRCodeView offers, so
 * frames reach processData at the camera's default size and orientation.
 */
public abstract class QRCodeView extends FrameLayout {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private static final String TAG = "QRCodeView";
    /** Mean luma below this counts as dark. */
    private static final int DARK_LUMA = 60;
    /** Longest side a picture is decoded at (larger files are subsampled). */
    private static final int MAX_PICTURE_SIDE = 1600;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    private final ScanBoxView scanBoxView;
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            handleFrame(data, cam);
        }
    };

    private Delegate delegate;
    private Camera camera;
    private boolean surfaceReady;
    private boolean previewing;
    private volatile boolean spotting;
    /** Bumped on every start/stop of spotting, so results of an earlier round are dropped. */
    private volatile int spotRound;
    private volatile boolean decoding;
    private boolean dark;
    private ExecutorService executor;

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                startPreviewIfReady();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                if (camera != null && previewing) {
                    camera.stopPreview();
                }
                previewing = false;
            }
        });
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scanBoxView = new ScanBoxView(context);
        addView(scanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Decodes one NV21 frame (crop in frame coordinates, or null for the whole frame); null = no code. Runs off the main thread. */
    protected abstract String processData(byte[] data, int width, int height, Rect crop);

    /** Decodes a picture; null = no code. Runs off the main thread. */
    protected abstract String processBitmap(Bitmap bitmap);

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return scanBoxView;
    }

    /** Opens the back camera (camera 0 when there is none); reports onScanQRCodeOpenCameraError on failure. */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            if (camera == null && Camera.getNumberOfCameras() > 0) {
                camera = Camera.open(0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera failed", e);
            camera = null;
        }
        if (camera == null) {
            if (delegate != null) {
                delegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        startPreviewIfReady();
        if (spotting) {
            camera.setPreviewCallback(previewCallback);
        }
    }

    /** Stops spotting and releases the camera. */
    public void stopCamera() {
        stopSpot();
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                if (previewing) {
                    camera.stopPreview();
                }
                camera.release();
            } catch (RuntimeException e) {
                Log.e(TAG, "release camera failed", e);
            }
            camera = null;
        }
        previewing = false;
    }

    public void showScanRect() {
        scanBoxView.setVisibility(VISIBLE);
    }

    /** Starts decoding preview frames. */
    public void startSpot() {
        spotting = true;
        spotRound++;
        if (camera != null) {
            camera.setPreviewCallback(previewCallback);
        }
    }

    public void stopSpot() {
        spotting = false;
        spotRound++;
        if (camera != null) {
            camera.setPreviewCallback(null);
        }
    }

    public void startSpotAndShowRect() {
        startSpot();
        showScanRect();
    }

    /** Decodes a picture file in the background; reports the text, or null when none is found. */
    public void decodeQRCode(final String picturePath) {
        executor().execute(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    Bitmap bitmap = loadPicture(picturePath);
                    if (bitmap != null) {
                        text = processBitmap(bitmap);
                    }
                } catch (RuntimeException | OutOfMemoryError e) {
                    Log.e(TAG, "decode picture failed", e);
                }
                final String result = text;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            delegate.onScanQRCodeSuccess(result);
                        }
                    }
                });
            }
        });
    }

    /** Releases the camera, drops pending results and stops the decode thread. */
    public void onDestroy() {
        stopCamera();
        delegate = null;
        mainHandler.removeCallbacksAndMessages(null);
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        decoding = false;
    }

    private void startPreviewIfReady() {
        if (camera == null || !surfaceReady || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    private void handleFrame(final byte[] data, Camera cam) {
        if (!spotting || decoding || data == null || cam == null) {
            return;
        }
        Camera.Size size;
        try {
            size = cam.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return;
        }
        final int width = size.width;
        final int height = size.height;
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return;
        }
        reportBrightness(meanLuma(data, width * height) < DARK_LUMA);
        final Rect crop = scanBoxView.getIsOnlyDecodeScanBoxArea() ? frameCrop(width, height) : null;
        final int round = spotRound;
        decoding = true;
        executor().execute(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    text = processData(data, width, height, crop);
                } catch (RuntimeException e) {
                    Log.e(TAG, "decode frame failed", e);
                } finally {
                    decoding = false;
                }
                if (text == null) {
                    return;
                }
                final String result = text;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!spotting || round != spotRound) {
                            return;
                        }
                        stopSpot();
                        if (delegate != null) {
                            delegate.onScanQRCodeSuccess(result);
                        }
                    }
                });
            }
        });
    }

    private void reportBrightness(final boolean isDark) {
        if (isDark == dark) {
            return;
        }
        dark = isDark;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onCameraAmbientBrightnessChanged(isDark);
                }
            }
        });
    }

    private static int meanLuma(byte[] data, int lumaSize) {
        long sum = 0;
        int count = 0;
        for (int i = 0; i < lumaSize; i += 10) {
            sum += data[i] & 0xff;
            count++;
        }
        return (int) (sum / count);
    }

    /** The scan box mapped from view to frame coordinates (swapping axes when one is portrait and the other landscape). */
    private Rect frameCrop(int frameWidth, int frameHeight) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Rect box = scanBoxView.getScanBoxRect();
        if (viewWidth <= 0 || viewHeight <= 0 || box.isEmpty()) {
            return null;
        }
        Rect crop;
        if ((frameWidth > frameHeight) == (viewWidth > viewHeight)) {
            crop = new Rect(box.left * frameWidth / viewWidth, box.top * frameHeight / viewHeight,
                    box.right * frameWidth / viewWidth, box.bottom * frameHeight / viewHeight);
        } else {
            // frame is the view turned by 90 degrees (the usual back-camera mounting)
            crop = new Rect(box.top * frameWidth / viewHeight, (viewWidth - box.right) * frameHeight / viewWidth,
                    box.bottom * frameWidth / viewHeight, (viewWidth - box.left) * frameHeight / viewWidth);
        }
        if (!crop.intersect(0, 0, frameWidth, frameHeight) || crop.isEmpty()) {
            return null;
        }
        return crop;
    }

    private static Bitmap loadPicture(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_PICTURE_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "QRCodeView-decode");
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }
}
