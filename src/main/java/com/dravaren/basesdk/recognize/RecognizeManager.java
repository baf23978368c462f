/*
 * Turns camera preview frames into recognition requests and sends the server's answers back to
 * callbacks. processFrame runs each frame through the native state detector and the native
 * algorithm context under frameLock. When the context returns a non-zero index, sendFrame crops
 * the frame and postRecognize uploads it with its options. The book part of a response updates
 * recognizeStatus, bookId, bookAllowed and the native location data. The finger part updates
 * predictX/predictY and projects the fingertip through LocNativeAPI. configure() must run before
 * frames are handled, since it creates the detector and initialises the location handle; start()
 * and stop() only toggle whether frames are dropped.
 */
package com.dravaren.basesdk.recognize;

import android.os.Environment;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.VTBaseConfigure;
import com.dravaren.basesdk.api.BookInfoCallback;
import com.dravaren.basesdk.api.FingerDebugCallback;
import com.dravaren.basesdk.api.FingerDetectCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.deviceid.DeviceIdentity;
import com.dravaren.basesdk.login.session.SessionStore;
import com.dravaren.basesdk.network.ApiManager;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.entity.BaseEntity;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.recognize.alg.LocNativeAPI;
import com.dravaren.basesdk.recognize.alg.Point2f;
import com.dravaren.basesdk.recognize.alg.VTAlgorithmContext;
import com.dravaren.basesdk.recognize.alg.VTStateDetector;

import java.util.HashMap;

public class RecognizeManager implements Recognizer {
    private static final String TAG = "b";

    // ====== Config ======
    private boolean fingerEnabled = true;     // 指尖检测开关
    private boolean fingerSupported = false;  // support finger
    /**
     * Set by updateBookAllowed from each successful result that has book data; false turns
     * isLocationEnabled() off.
     */
    private boolean bookAllowed = true;       // resource_type != 1
    /**
     * Sent with each request unless a pending id is set; overwritten by the page bookId of each
     * successful result.
     */
    private int bookId = -1;                  // 由业务层设置
    /**
     * Added only to the point handed to projection and the finger callback, never to
     * predictX/predictY.
     */
    private int offsetX = 0, offsetY = 0;     // 指尖坐标的偏移量

    private int previewWidth;
    private int previewHeight;


    // ====== State detect ======
    private static final String DEBUG_DIR = Environment.getExternalStorageDirectory().getPath() + "/ocr-debug";

    private VTStateDetector stateDetector;
    /**
     * Passed to the native context as qrState on the next frame, then reset to 1: it is 2 after a
     * failed request or a non-zero code, and 4 after a successful book result.
     */
    private int recognizeStatus = 1;
    /**
     * Passed as ajState; it is 2 for exactly one frame after markStateReset(), otherwise 1.
     */
    private int algorithmState = 1;

    private VTAlgorithmContext algorithmContext = new VTAlgorithmContext();

    // ====== Cross-thread ======
    private final Object frameLock = new Object();

    // ====== Request state ======
    private int frameCount = 0;
    /**
     * Time the latest index 1 or 3 request was posted; book results from observers that started
     * earlier are ignored.
     */
    private long lastRequestTime = 0;
    private int pendingBookId = -1;           // bookId sent with the next request

    // ====== Location ======
    private LocNativeAPI locNativeAPI = new LocNativeAPI();
    /**
     * Last decoded location packet; non-null means one has been unpacked into the native handle,
     * which fingertip projection requires.
     */
    private byte[] locationData;
    /**
     * Last fingertip prediction without offsets, sent with the next recognize request.
     */
    private float predictX, predictY;

    // ====== References ======
    private RecognizeCallback recognizeCallback;
    private FingerDetectCallback fingerDetectCallback;
    private FingerDebugCallback fingerDebugCallback;

    private boolean stateReset = false;
    // set by stop() until start(): frames are dropped meanwhile
    private volatile boolean stopped = false;

    @Override
    public void start() {
        stopped = false;
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    /**
     * Sets a bookId to send with the next request and marks a state reset.
     */
    @Override
    public void setPendingBookId(int bookId) {
        this.pendingBookId = bookId;
        markStateReset();
    }

    /**
     * All four must hold: fingerEnabled and fingerSupported come from configure(), bookAllowed
     * from the last book result, and the global switch from VTBaseConfigure.
     */
    @Override
    public boolean isLocationEnabled() {
        return fingerEnabled && fingerSupported && bookAllowed
                && VTBaseConfigure.fingerDdEnable;
    }

    @Override
    public void setRecognizeCallback(RecognizeCallback callback) {
        this.recognizeCallback = callback;
    }

    @Override
    public void setFingerDetectCallback(FingerDetectCallback callback) {
        this.fingerDetectCallback = callback;
    }

    @Override
    public void processFrame(byte[] frame) {
        // Holding the lock for detection, the state hand-off and sendFrame keeps concurrent
        // processFrame calls from interleaving on the native detector and on these fields.
        synchronized (frameLock) {
            // Frames arriving before configure() has created the detector, or while stopped, are
            // dropped.
            if (stateDetector == null || stopped) return;

            int state = stateDetector.detect(frame, previewWidth, previewHeight);
            // A pending reset reaches the context only once, because the flag is cleared here and
            // both states drop back to 1 after update.
            if (stateReset) {
                algorithmState = 2;
                stateReset = false;
            }
            int index = algorithmContext.update(state, algorithmState, recognizeStatus);
            algorithmState = 1;
            recognizeStatus = 1;

            // When location is off, index 3 is downgraded to 1 and index 2 is dropped; e.g. with
            // bookAllowed false, an index-3 frame is sent as index 1.
            switch (index) {
                case 3:
                    if (!isLocationEnabled()) index = 1;
                    break;
                case 2:
                    if (!isLocationEnabled()) return;
                    break;
            }

            // index 0 means no request for this frame
            if (index != 0) {
                sendFrame(frame, index, state);
            }
        }
    }

    @Override
    public void fetchBookInfo(String bookId, BookInfoCallback bookInfoCallback) {
        // Results go straight to the caller; with a null callback the request still runs but its
        // answer is discarded.
        ApiManager.getInstance().getBookInfo(bookId)
                .subscribe(new BaseObserver<BookInfoEntity>() {
                    @Override
                    protected void onSuccess(BaseEntity<BookInfoEntity> entity, long requestTime) {
                        if (bookInfoCallback != null) {
                            bookInfoCallback.onGetBookSuccess(entity.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (bookInfoCallback != null) {
                            bookInfoCallback.onGetBookFail(code, msg);
                        }
                    }
                });
    }

    @Override
    public void markStateReset() {
        stateReset = true;
    }

    @Override
    public int[] mixPointIds(float[][] points, int[] ids, float x, float y) {
        // Uses the native handle set up by configure() and returns whatever the native mixer
        // yields for these points and ids.
        return locNativeAPI.mixPointIds(points, ids, x, y);
    }

    @Override
    public void setImageOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void configure() {
        previewWidth = DeviceConfig.getPreviewWidth();
        previewHeight = DeviceConfig.getPreviewHeight();

        // Flags are re-read on every configure(), so calling it again refreshes location
        // eligibility.
        fingerEnabled = SessionStore.isActiveState();
        fingerSupported = DeviceConfig.isSupportFinger();
        // The detector is built once, at the first configure(); later calls keep its ROI even if
        // DeviceConfig changes.
        if (stateDetector == null) {
            stateDetector = new VTStateDetector(DeviceConfig.getRoiX(), DeviceConfig.getRoiY(), DeviceConfig.getRoiWidth(),
                    DeviceConfig.getRoiHeight());

        }
        // Runs on each call; LocNativeAPI.init returns without effect when either parameter string
        // is null.
        locNativeAPI.init(DeviceConfig.getCloudParams(), DeviceConfig.getImageParams(DeviceConfig.DEVICE_ID_DEFAULT), previewWidth, previewHeight);
    }

    // ============================================================
    // Private
    // ============================================================

    private void sendFrame(byte[] frame, int index, int state) {
        // Frame dimensions are read from VTStateDetector's static fields after this call; the
        // request sends them as imageRows (height) and imageCols (width).
        byte[] processedFrame = stateDetector.getProcessedImage(frame, previewWidth, previewHeight);
        int frameWidth = VTStateDetector.getRetWidth();
        int frameHeight = VTStateDetector.getRetHeight();

        HashMap<String, String> options = new HashMap<>();
        options.put("dstate", state + "");
        options.put("doLocation", String.valueOf(isLocationEnabled()));
        options.put("device", DeviceIdentity.getProductId());
        options.put("index", index + "");
        options.put("imageRows", frameHeight + "");
        options.put("imageCols", frameWidth + "");
        // A pending bookId is sent once with bookIdFrom=1 and then cleared; e.g.
        // setPendingBookId(7) makes the next request carry bookId 7, and later requests fall back
        // to bookId.
        if (pendingBookId != -1) {
            options.put("bookId", pendingBookId + "");
            options.put("bookIdFrom", "1");
            pendingBookId = -1;
        } else {
            options.put("bookId", bookId + "");
        }
        postRecognize(processedFrame, options);
    }

    private void postRecognize(byte[] data, HashMap<String, String> options) {
        // The index is parsed back from the options so the callbacks can tell what kind of request
        // this was.
        final int index = Integer.parseInt(options.get("index"));
        // Only index 1 and 3 requests move the staleness cutoff and set recognizeStatus to 2 on
        // failure; index 2 requests never do.
        if (index == 1 || index == 3) {
            lastRequestTime = System.currentTimeMillis();
        }

        ApiManager.getInstance().recognize(options, data, predictX, predictY)
                .subscribe(new BaseObserver<RecognizeEntity>() {
                    @Override
                    protected void onSuccess(BaseEntity<RecognizeEntity> entity, long requestTime) {
                        // The book part is handled before the finger part, so a projection in this
                        // response uses location data unpacked from the same response.
                        handleRecognizeResult(entity.getData().getBrs(), this.getStartAtMillis(), requestTime);
                        handleFingerResult(entity.getData().getFds(), requestTime, data, index);
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (index == 1 || index == 3) {
                            recognizeStatus = 2;
                        }
                        if (recognizeCallback != null) {
                            recognizeCallback.onRecognizeFail(code, msg);
                        }
                    }
                });
    }

    /**
     * Handle the book recognize result; results of requests older than the last one are ignored.
     */
    private void handleRecognizeResult(RecognizeEntity.BrsBean brsBean, long startAtMillis, long requestTime) {
        // Example: request A starts at 1000 ms and B at 1500 ms; if A answers after B was posted,
        // 1000 < 1500 and A's book result is dropped, though its finger result is still handled.
        if (startAtMillis < lastRequestTime) return;
        if (brsBean == null) return;

        // A non-zero code can give two failures: first 1001 with the predicted category when that
        // prediction succeeded, then the server's own code and message.
        if (brsBean.getCode() != 0) {
            recognizeStatus = 2;
            String category = extractCategory(brsBean);
            if (category != null && recognizeCallback != null) {
                recognizeCallback.onRecognizeFail(1001, category);
            }
            if (recognizeCallback != null) {
                recognizeCallback.onRecognizeFail(brsBean.getCode(), brsBean.getMsg());
            }
            return;
        }

        recognizeStatus = 4;

        // Location is unpacked before the success callback so listeners see the new location
        // state; bookAllowed changes only affect later frames.
        applyLocation(brsBean);
        onBrsReceived(brsBean);
        updateBookAllowed(brsBean);

        if (brsBean.getData() != null && brsBean.getData().getPage() != null) {
            bookId = brsBean.getData().getPage().getBookId();
        }

        if (recognizeCallback != null) {
            recognizeCallback.onRecognizeSuccess(brsBean, requestTime);
        }
    }

    /**
     * Handle the finger detect result.
     */
    private void handleFingerResult(RecognizeEntity.FdsBean fdsBean, long requestTime, byte[] data, int index) {
        if (fdsBean == null) return;

        // Only code 200 with state 1 counts as a detection; state 2 fails with code 2 and any
        // other state with -1.
        if (fdsBean.getCode() != 200) {
            if (fingerDetectCallback != null) {
                fingerDetectCallback.onFingerDetectFail(fdsBean.getCode(), fdsBean.getMsg());
            }
            return;
        }

        if (fdsBean.getState() == 2) {
            if (fingerDetectCallback != null) {
                fingerDetectCallback.onFingerDetectFail(2, "multiple fingers");
            }
            return;
        }
        if (fdsBean.getState() != 1) {
            if (fingerDetectCallback != null) {
                fingerDetectCallback.onFingerDetectFail(-1, "detect error");
            }
            return;
        }

        RecognizeEntity.FdsBean.PredictionBean predictionBean = fdsBean.getPrediction();
        if (predictionBean != null) {
            // The raw prediction is stored for the next request; the offset is applied only to the
            // point that is projected.
            predictX = predictionBean.getX();
            predictY = predictionBean.getY();
            Point2f[] orgPoints = new Point2f[]{
                    new Point2f(predictionBean.getX() + offsetX,
                            predictionBean.getY() + offsetY)
            };
            // Without a decoded location packet, no projection is done and no success callback
            // fires.
            if (locationData != null) {
                Point2f[] matchedPoints = locNativeAPI.projectPoints(orgPoints);
                if (fingerDetectCallback != null) {
                    fingerDetectCallback.onFingerDetectSuccess(orgPoints, matchedPoints);
                }
            }
        }
    }

    /**
     * Returns the predicted category when the prediction succeeded.
     */
    @Nullable
    private String extractCategory(RecognizeEntity.BrsBean brsBean) {
        if (brsBean.getData() == null) return null;
        RecognizeEntity.BrsBean.DataBean.PredictBean predictBean = brsBean.getData().getPredict();
        // A category is returned only when the prediction reports success; otherwise the caller
        // skips the 1001 failure.
        if (predictBean != null && predictBean.isSuccess()) {
            return predictBean.getCategory();
        }
        return null;
    }

    /**
     * Apply location data from the brs result.
     */
    private void applyLocation(RecognizeEntity.BrsBean brsBean) {
        if (brsBean.getData() == null) return;
        String base64Loc = brsBean.getData().getLocationData();
        if (base64Loc != null) {
            // The decoded bytes are kept so handleFingerResult can tell that a packet has been
            // unpacked into the native handle.
            locationData = Base64.decode(base64Loc, Base64.DEFAULT);
            locNativeAPI.unpack(locationData);
        }
    }

    /**
     * Update bookAllowed flag.
     */
    private void updateBookAllowed(RecognizeEntity.BrsBean brsBean) {
        if (brsBean.getData() == null) return;
        if (brsBean.getData().getBook() == null) return;
        // Resource type 1 turns location off until a later result brings another type; a result
        // without book data keeps the current value.
        bookAllowed = (brsBean.getData().getBook().getResourceType() != 1);
    }

    private void onBrsReceived(RecognizeEntity.BrsBean brsBean) {
    }
}
