/*
 * Wraps the base SDK for page reading. The constructor attaches the base SDK and prepares audio
 * control and a single download manager, and init() must run before recognition or finger results
 * reach this manager's listeners. Preview frames from the open camera go to the base SDK only
 * while mRecognizing is set. Each recognized page is stored, tracked and reported, and its audio
 * is played when it is a new page. Audio missing from the book's download directory is requested
 * once per URL while pending; download callbacks clear that record and replay the current page
 * once nothing is pending. exit() undoes the camera, audio, download and login state.
 */
package com.dravaren.vtbrsdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.BookInfoCallback;
import com.dravaren.basesdk.api.FingerDetectCallback;
import com.dravaren.basesdk.api.InitializeCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.common.VTAudioBean;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.recognize.alg.Point2f;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTDownload;
import com.dravaren.vtbrsdk.base.RealVTDownload;
import com.dravaren.vtbrsdk.base.VTDownloadMgr;
import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IInitializeListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;
import com.dravaren.vtbrsdk.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The reading SDK: licence login, the camera whose frames go to recognition while it runs, and a
 * recognized page's audio, fetched onto the device where missing and played. Every listener is
 * called on the main thread.
 */
public class VTBRSDKManager {
    private static final String TAG = "VTBRSDKManager";

    private final Context mContext;
    /**
     * Base SDK callbacks and download callbacks can come on other threads. Posting through this
     * handler is what puts listener calls, and the page bookkeeping in onPageRecognized, on the
     * main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final VTBaseSDKManager mBaseManager = VTBaseSDKManager.getInstance();
    /**
     * A single manager whose callbacks for every download all go to PageAudioDownload.
     */
    private final VTDownloadMgr mDownloadMgr;

    // listeners of the logins under way, oldest first; null where a login has none
    private final LinkedList<IInitializeListener> mInitListeners = new LinkedList<>();
    /**
     * Replaceable at any time; null means the matching results are dropped. They are read inside
     * posted runnables, so the listener set when a runnable runs is the one called.
     */
    private IRecognizeListener mRecognizeListener;
    private IFingerDetectListener mFingerDetectListener;
    private IDownloadListener mDownloadListener;

    /**
     * Null whenever no camera is open; openCamera and closeCamera both key off this field.
     */
    private Camera mCamera;
    /**
     * Kept so that a camera opened after the surface arrives still gets it.
     */
    private SurfaceHolder mPreviewHolder;
    /**
     * Written by startRecognize and stopRecognize but read in the camera's preview callback;
     * volatile makes a change visible to that callback.
     */
    private volatile boolean mRecognizing = false;

    // pages recognized so far, by book and page id, so that they can be played again
    private final Map<String, RecognizeEntity.BrsBean.DataBean.PageBean> mPages = new HashMap<>();
    /**
     * The page being read, with -1 meaning none, so that the next result never counts as the same
     * page. Set by playPageAudio and cleared by reRecognize and exit; mCurPageId is also the tag
     * on new downloads.
     */
    private int mCurBookId = -1;
    private int mCurPageId = -1;
    /**
     * The last book whose info was requested. reRecognize and exit do not reset it, so the same
     * book's info is not fetched again after them.
     */
    private int mInfoBookId = -1;

    // page audio downloads: started in order, one at a time
    private final ArrayDeque<DownloaderInfo> mWaitingDownloads = new ArrayDeque<>();
    /**
     * URLs whose download or unzip is still pending. Only download() adds to this set, and
     * completion, error or the end of an unzip removes from it; an empty set lets the current page
     * play.
     */
    private final Set<String> mDownloadingUrls = new HashSet<>();
    /**
     * The info taken from the waiting queue when a live download starts. Only the start and
     * progress reports use it to decide foreground.
     */
    private DownloaderInfo mRunningDownload;

    public VTBRSDKManager(Context context) {
        mContext = context;
        mBaseManager.attach(context);
        VTBaseSDKManagerExt.getInstance().initialize(context);
        VTAudioCtrl.getInstance().init(context);
        mDownloadMgr = new VTDownloadMgr(new RealVTDownload(context, new PageAudioDownload()));
    }

    /**
     * Logs in with the licence. The listener hears of this login only, and may be null: the base
     * SDK reports logins in the order they were made, to one callback, which hands each result to
     * its own login's listener.
     */
    public void initialize(String license, @Nullable IInitializeListener listener) {
        // An empty licence adds nothing to the queue, while the login call below is still made.
        if (!TextUtils.isEmpty(license)) {
            synchronized (mInitListeners) {
                // A null entry is queued as well, so that each queue position stays matched to its
                // login.
                mInitListeners.add(listener);
            }
        }
        // Every login shares one callback, which pairs each result with the oldest queued
        // listener.
        mBaseManager.initialize(license, mInitCallback);
    }

    private final InitializeCallback mInitCallback = new InitializeCallback() {
        @Override
        public void onInitSuccess() {
            // poll returns the oldest entry, or null when the queue is empty; in either null case
            // the result is reported to no one.
            IInitializeListener listener = nextInitListener();
            if (listener != null) {
                mMainHandler.post(listener::onInitSuccess);
            }
        }

        @Override
        public void onInitFail(int code, String message) {
            IInitializeListener listener = nextInitListener();
            if (listener != null) {
                mMainHandler.post(() -> listener.onInitFail(code, message));
            }
        }
    };

    @Nullable
    private IInitializeListener nextInitListener() {
        // initialize and the base SDK's callbacks may run on different threads, so every access to
        // the queue holds its lock.
        synchronized (mInitListeners) {
            return mInitListeners.poll();
        }
    }

    /**
     * Joins the base SDK's recognition and finger results to this manager's listeners.
     */
    public void init() {
        mBaseManager.setRecognizeCallback(new RecognizeCallback() {
            @Override
            public void onRecognizeSuccess(RecognizeEntity.BrsBean brsBean, long requestTime) {
                // Handled on the main thread, so mPages and the current-page fields are only
                // touched there.
                mMainHandler.post(() -> onPageRecognized(brsBean, requestTime));
            }

            @Override
            public void onRecognizeFail(int code, String message) {
                mMainHandler.post(() -> {
                    if (mRecognizeListener != null) {
                        mRecognizeListener.onRecognizeFail(code, message);
                    }
                });
            }
        });
        mBaseManager.setFingerDetectCallback(new FingerDetectCallback() {
            @Override
            public void onFingerDetectSuccess(Point2f[] orgPoints, Point2f[] matchedPoints) {
                mMainHandler.post(() -> {
                    if (mFingerDetectListener != null) {
                        // Only the two point arrays exist here; the listener's last two arguments
                        // are always null.
                        mFingerDetectListener.onFingerDetectSuccess(orgPoints, matchedPoints, null, null);
                    }
                });
            }

            @Override
            public void onFingerDetectFail(int code, String message) {
                mMainHandler.post(() -> {
                    if (mFingerDetectListener != null) {
                        mFingerDetectListener.onFingerDetectFail(code, message);
                    }
                });
            }
        });
    }

    public void setRecognizeListener(IRecognizeListener listener) {
        mRecognizeListener = listener;
    }

    public void setFingerDetectListener(IFingerDetectListener listener) {
        mFingerDetectListener = listener;
    }

    public void setAudioStateListener(IAudioStateListener listener) {
        VTAudioCtrl.getInstance().setAudioStateListener(listener);
    }

    public void setDownloadListener(IDownloadListener listener) {
        mDownloadListener = listener;
    }

    public String getOpenID() {
        return mBaseManager.getOpenID();
    }

    public String getDeviceID() {
        return mBaseManager.getDeviceID();
    }

    /**
     * Opens the configured camera at the configured preview size; its frames go to recognition
     * while it runs.
     */
    public void openCamera() {
        // A second call while a camera is open does nothing; it does not reapply the settings.
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(DeviceConfig.getCameraId());
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(DeviceConfig.getPreviewWidth(), DeviceConfig.getPreviewHeight());
            // NV21 frames are what the preview callback hands unchanged to recognizeFrame.
            params.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(params);
            // The callback runs for every frame, so while recognition is stopped the camera keeps
            // previewing and the frames are simply dropped.
            mCamera.setPreviewCallback((data, camera) -> {
                if (mRecognizing) {
                    mBaseManager.recognizeFrame(data);
                }
            });
            // Without a surface the preview starts with no display; setPreviewDisplay attaches one
            // later.
            if (mPreviewHolder != null) {
                mCamera.setPreviewDisplay(mPreviewHolder);
            }
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            LogUtils.e(TAG, "open camera failed: " + e);
            closeCamera();
        }
    }

    public void closeCamera() {
        if (mCamera == null) {
            return;
        }
        // The callback is cleared before stopping and releasing, so no frame reaches recognition
        // from a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * The surface that shows the camera preview; null when it is gone.
     */
    public void setPreviewDisplay(@Nullable SurfaceHolder holder) {
        // Stored even when no camera is open, for the next openCamera.
        mPreviewHolder = holder;
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                LogUtils.e(TAG, "preview display failed: " + e);
            }
        }
    }

    public void startRecognize() {
        mRecognizing = true;
        // Tracking restarts on every call, including when recognition is already running.
        BehaviorTracker.getInstance().startTrack();
    }

    public void stopRecognize() {
        // Only frame forwarding stops; audio, downloads and tracking carry on.
        mRecognizing = false;
    }

    /**
     * Recognizes afresh: the next result counts as a new page, even the page read now.
     */
    public void reRecognize() {
        // With -1 stored, samePage is false for the next result, so even the page read now plays
        // again.
        mCurBookId = -1;
        mCurPageId = -1;
        mBaseManager.reRecognize();
    }

    /**
     * Stops reading and releases the login; after the next login the page shown counts as new.
     */
    public void exit() {
        // Frames stop first, then the camera and audio, so no new result starts playback during
        // shutdown.
        stopRecognize();
        closeCamera();
        stopAllAudio();
        mCurBookId = -1;
        mCurPageId = -1;
        // The waiting queue, the pending URLs and the running info are reset together with the
        // stopped downloads, so a later download starts from empty bookkeeping.
        mDownloadMgr.stopDownloadAll(true);
        mWaitingDownloads.clear();
        mDownloadingUrls.clear();
        mRunningDownload = null;
        // Listeners of logins still under way are dropped. mPages and mInfoBookId are kept, so
        // earlier pages can still be played.
        synchronized (mInitListeners) {
            mInitListeners.clear();
        }
        mBaseManager.detach();
    }

    public void stopAllAudio() {
        VTAudioCtrl.getInstance().stopAllAudios();
    }

    public void pauseAllAudio() {
        VTAudioCtrl.getInstance().pauseAllAudios();
    }

    public void resumeAllAudio() {
        VTAudioCtrl.getInstance().resumeAllAudios();
    }

    /**
     * Plays a page recognized before: at once when its audio is on the device, else once fetched.
     */
    public void playPageAudio(int bookId, int pageId, int pageType) {
        // The key matches the one onPageRecognized stores: book 12, page 3 becomes "12/3". A page
        // never recognized by this instance is ignored.
        RecognizeEntity.BrsBean.DataBean.PageBean page = mPages.get(bookId + "/" + pageId);
        if (page == null || page.getAudios() == null) {
            return;
        }
        // Set before localPaths so that any download it starts is tagged with this page and counts
        // as foreground.
        mCurBookId = bookId;
        mCurPageId = pageId;
        // All three lookups always run, so downloads for voices, effects and background music
        // start in the same call.
        List<String> voices = localPaths(bookId, page.getAudios().getVoice());
        List<String> effects = localPaths(bookId, page.getAudios().getEffectSound());
        List<String> bgMusic = localPaths(bookId, page.getAudios().getBgMusic());
        // A null list means files are still missing. The page then plays later from playIfReading,
        // which calls this method again.
        if (voices != null && effects != null && bgMusic != null) {
            VTAudioCtrl.getInstance().playPageAudio(pageId, voices, effects, bgMusic);
        }
    }

    private void onPageRecognized(RecognizeEntity.BrsBean brsBean, long requestTime) {
        RecognizeEntity.BrsBean.DataBean data = brsBean.getData();
        // A reply with no data or no page is dropped; the listener hears nothing.
        if (data == null || data.getPage() == null) {
            return;
        }
        RecognizeEntity.BrsBean.DataBean.PageBean page = data.getPage();
        // A later result for the same page replaces the stored entry.
        mPages.put(page.getBookId() + "/" + page.getPageId(), page);
        VTBRBookDataModel model = new VTBRBookDataModel();
        model.bookInfo = data.getBook();
        model.bookId = page.getBookId();
        model.pageId = page.getPageId();
        model.pageType = page.getType();
        model.elapsedTime = requestTime;
        BehaviorTracker.getInstance().track(model);
        // Info is fetched on each change of book. The book sequence A, A, B, A gives three
        // fetches.
        if (model.bookId != mInfoBookId) {
            mInfoBookId = model.bookId;
            fetchBookInfo(model.bookId);
        }
        // Decided before the listener runs, from the page played last.
        boolean samePage = model.bookId == mCurBookId && model.pageId == mCurPageId;
        // A listener that returns true takes over the result. The audio is not played, and the
        // current page stays as it was.
        if (mRecognizeListener != null && mRecognizeListener.onRecognizeSuccess(model)) {
            return;
        }
        // A repeat of the page read now is not replayed; reRecognize clears the current page to
        // allow it.
        if (!samePage) {
            playPageAudio(model.bookId, model.pageId, model.pageType);
        }
    }

    private void fetchBookInfo(int bookId) {
        // Taken when the request is made: whether the book's download directory already existed,
        // that is, whether audio of this book was fetched before.
        final boolean isInit = bookDir(bookId).exists();
        mBaseManager.getBookInfo(String.valueOf(bookId), new BookInfoCallback() {
            @Override
            public void onGetBookSuccess(BookInfoEntity bookInfoEntity) {
                mMainHandler.post(() -> {
                    if (mRecognizeListener != null) {
                        // Only the book id and that flag are passed on; the entity itself is not.
                        mRecognizeListener.onGetBookInfoSuccess(bookId, isInit);
                    }
                });
            }

            @Override
            public void onGetBookFail(int code, String message) {
                mMainHandler.post(() -> {
                    if (mRecognizeListener != null) {
                        mRecognizeListener.onGetBookInfoFail(code, message);
                    }
                });
            }
        });
    }

    private File bookDir(int bookId) {
        // One directory per book, named by its id, under the SDK's download directory.
        return new File(PathUtils.getDownloadDirPath(mContext), String.valueOf(bookId));
    }

    /**
     * The files of these audio items on the device, or null when some are missing; those are
     * fetched.
     */
    @Nullable
    private List<String> localPaths(int bookId, @Nullable List<VTAudioBean> items) {
        List<String> paths = new ArrayList<>();
        if (items == null) {
            // A null list counts as complete, with no files.
            return paths;
        }
        String dir = bookDir(bookId).getAbsolutePath();
        boolean complete = true;
        for (VTAudioBean item : items) {
            // The file name is the URL's last path segment, so "audio/p1.mp3" gives "p1.mp3"; with
            // no slash, index -1 + 1 keeps the whole URL.
            String name = item.getUrl().substring(item.getUrl().lastIndexOf('/') + 1);
            DownloaderInfo local = new DownloaderInfo(item.getUrl(), AbstractVTDownload.TYPE_PAGE_AUDIO, dir, name,
                    mCurPageId);
            File file = new File(local.filePath);
            // For a zip, the file played is the first entry listed in its unzip directory. A
            // missing or empty directory counts as not yet on the device.
            if (local.isZip()) {
                File[] unzipped = new File(local.getUnzipDirPath()).listFiles();
                file = unzipped != null && unzipped.length > 0 ? unzipped[0] : null;
            }
            if (file != null && file.isFile()) {
                paths.add(file.getAbsolutePath());
            } else {
                complete = false;
                // The loop keeps going, so every missing item is requested in one pass, not just
                // the first.
                download(dir, item.getUrl());
            }
        }
        return complete ? paths : null;
    }

    private void download(String dir, String url) {
        // A URL already pending is skipped, so calling playPageAudio again for the same page does
        // not download it twice.
        if (!mDownloadingUrls.add(url)) {
            return;
        }
        if (mDownloadListener != null) {
            mDownloadListener.onDownloadPrepare(AbstractVTDownload.TYPE_PAGE_AUDIO, true);
        }
        // onStart pairs each live start with the oldest queued info. That pairing holds only while
        // the manager starts downloads in the order they were requested.
        mWaitingDownloads.add(mDownloadMgr.startDownload(url, AbstractVTDownload.TYPE_PAGE_AUDIO, dir, mCurPageId));
    }

    private boolean isForeground(@Nullable DownloaderInfo info) {
        // Only the page id is compared, with the id current when the download was requested.
        // Moving to another page turns older downloads into background ones.
        return info != null && info.tag == mCurPageId;
    }

    /**
     * Reports page audio downloads to the download listener and plays the page being read once
     * its files are all on the device (after a zip, only when the listener asks for it).
     */
    private class PageAudioDownload implements AbstractVTDownload.IVTDownloadCallback {
        @Override
        public void onStart(int downloadType, int downloadOper) {
            // Operations other than OPER_LIVE are ignored, so they never take an entry from the
            // waiting queue.
            if (downloadOper != AbstractVTDownload.OPER_LIVE) {
                return;
            }
            // An empty queue gives null, which isForeground reports as background.
            mRunningDownload = mWaitingDownloads.poll();
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadStart(downloadType, isForeground(mRunningDownload));
            }
        }

        @Override
        public void onFileSize(int downloadType, long fileSize, int downloadOper) {
        }

        @Override
        public void onProgress(int downloadType, int progressInt, int downloadOper) {
            if (downloadOper == AbstractVTDownload.OPER_LIVE && mDownloadListener != null) {
                mDownloadListener.onDownloading(progressInt, downloadType, isForeground(mRunningDownload));
            }
        }

        @Override
        public void onComplete(int downloadType, DownloaderInfo downInfo, int downloadOper) {
            if (downloadOper != AbstractVTDownload.OPER_LIVE) {
                return;
            }
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadEnd(downloadType, isForeground(downInfo));
            }
            // A zip stays pending until its unzip ends, since its file is not usable before that.
            if (!downInfo.isZip()) {
                mDownloadingUrls.remove(downInfo.url);
                playIfReading(downInfo);
            }
        }

        @Override
        public void onError(int downloadType, int errCode, DownloaderInfo downInfo, int downloadOper) {
            // Removed whatever the operation, so a later playPageAudio can request the URL again.
            mDownloadingUrls.remove(downInfo.url);
            if (downloadOper == AbstractVTDownload.OPER_LIVE && mDownloadListener != null) {
                mDownloadListener.onDownloadFail(downloadType, isForeground(downInfo));
            }
        }

        @Override
        public void onUnzipStart(int downloadType, DownloaderInfo downloaderInfo, int downloadOper) {
            if (downloadOper == AbstractVTDownload.OPER_LIVE && mDownloadListener != null) {
                mDownloadListener.onUnzipStart(downloadType, isForeground(downloaderInfo));
            }
        }

        @Override
        public void onUnzipError(int downloadType, String message, DownloaderInfo downloaderInfo, int downloadOper) {
            mDownloadingUrls.remove(downloaderInfo.url);
            // The downloaded zip file is deleted, and the URL is freed for a fresh request.
            new File(downloaderInfo.filePath).delete();
            if (downloadOper == AbstractVTDownload.OPER_LIVE && mDownloadListener != null) {
                mDownloadListener.onUnzipError(downloadType, message, isForeground(downloaderInfo));
            }
        }

        @Override
        public void onUnzipComplete(int downloadType, DownloaderInfo downloaderInfo, int downloadOper) {
            // Removed before the operation check, so an unzip that is not live also frees the URL.
            mDownloadingUrls.remove(downloaderInfo.url);
            if (downloadOper != AbstractVTDownload.OPER_LIVE) {
                return;
            }
            // With no listener the page plays. A listener that returns false stops the replay.
            if (mDownloadListener == null
                    || mDownloadListener.onUnzipComplete(downloadType, isForeground(downloaderInfo))) {
                playIfReading(downloaderInfo);
            }
        }

        private void playIfReading(DownloaderInfo info) {
            // Waits for every pending URL, including those of other pages. It then replays the
            // page being read, which reruns localPaths and starts any downloads still missing.
            if (isForeground(info) && mDownloadingUrls.isEmpty()) {
                playPageAudio(mCurBookId, mCurPageId, -1);
            }
        }
    }
}
