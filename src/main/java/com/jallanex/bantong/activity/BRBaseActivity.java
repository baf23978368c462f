/*
 * Base activity that connects the book-recognition SDK manager to audio tips, network monitoring
 * and reading reports, and forwards UI states to a subclass and an optional listener. onResume
 * registers the SDK listeners and the network monitor, and onPause stops recognition, the camera,
 * pending tips and the license timer. A successful license init opens the camera, and recognition
 * starts once the prologue audio completes or the network comes back. Recognition results update
 * the current book and page ids, which the download, audio and network callbacks read to replay
 * page audio. Every UI update goes through notifyUIChange, which posts to the listener on the UI
 * thread and calls changeUI.
 */
package com.jallanex.bantong.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;

import com.jallanex.bantong.audiotips.AppAudioTips;
import com.jallanex.bantong.audiotips.BookPredictTips;
import com.jallanex.bantong.audiotips.DownloadAudioTips;
import com.jallanex.bantong.audiotips.RecognizeAudioTips;
import com.jallanex.bantong.constant.SysAudioConstant;
import com.jallanex.bantong.listener.IMainActivityListener;
import com.jallanex.bantong.utils.NetworkMonitor;
import com.jallanex.bantong.utils.ReadingRecordReporter;
import com.jallanex.bantong.utils.SharedPrefsUtil;
import com.jallanex.bantong.utils.WeakNetwork;
import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.recognize.alg.Point2f;
import com.dravaren.vtbrsdk.VTBRConfigure;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IInitializeListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;

//触摸识别用

public abstract class BRBaseActivity extends BaseActivity
                                    implements IInitializeListener,
                                               IAudioStateListener,
                                               IRecognizeListener,
                                               NetworkMonitor.INetworkStateCallback{

    private static final String TAG = "BRBaseActivity";
    protected static final String LICENSE = "";
    protected String mLicense;
    protected AppAudioTips mAppAudioTips;
    protected RecognizeAudioTips mRecognizeAudioTips;
    protected BookPredictTips mBookPredictTips;
    protected DownloadAudioTips mDownloadAudioTips;
    protected VTBRSDKManager mVTBRSDKManager;
    /**
     * Set only by startApp; it gates cover tips on resume, recognition start and the choice
     * between restarting recognition and retrying init when the network returns.
     */
    protected boolean mInitFlag = false;
    /**
     * Tracks whether the SDK's latest download callback was a foreground download. handleNewPage
     * uses it to pick the download audio, and onRecognizeFail uses it to hold back network-error
     * tips.
     */
    private boolean mIsDownloadForeground = false;
    protected NetworkMonitor mNetMonitor;
    protected Context mContext;
    /**
     * Volatile because audio callbacks write these stamps while the re-init handler reads them.
     * Voice start and end each stamp their own field, so end > start means the last page audio has
     * finished.
     */
    private volatile long mAudioStartTimeStamp = System.currentTimeMillis();
    private volatile long mAudioEndTimeStamp = System.currentTimeMillis();

    protected WeakNetwork mWeakNetwork;
    /**
     * -1 means no current book or page; onPause resets these, so the first result after resuming
     * always counts as a new book unless its id is -1.
     */
    protected int mCurBookId = -1;
    protected int mCurPageId = -1;
    protected int mCurPageType = -1;
    /**
     * Last non-null book info seen; a result without book info reuses it.
     */
    @Nullable
    protected RecognizeEntity.BrsBean.DataBean.BookBean mBookInfo;

    //控制器
    private IMainActivityListener mActivityListener;

    //reinitial license
    private long lastInitialTimestamp = System.currentTimeMillis();
    /**
     * Message code that only the license re-init handler posts and handles; onPause removes it.
     */
    private final int REINITIAL_LICENSE_MSG = -1836864079;

    //认证
    private Handler reInitialLicence = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Re-init check, polled every 3 s. It fires once 40 minutes have passed since the last
            // init and either page audio finished over 3 s ago or nothing ended in the last 3
            // minutes. Example: init at 0:00; the first message arrives at 20:00 and polls until
            // 40:00. At 40:01, if voice ran 39:00 to 39:30, init runs again and restarts the
            // 20-minute delay.
            if(msg.what == REINITIAL_LICENSE_MSG){
                long cur = System.currentTimeMillis();
                if(cur > lastInitialTimestamp  + 40*60*1000){
                    if( ((mAudioEndTimeStamp > mAudioStartTimeStamp
                                    && cur > mAudioEndTimeStamp + 3*1000)
                            ||cur > mAudioEndTimeStamp + 3*60*1000)){
                        initializeLicense(mLicense);
                    }else{
                        reInitialLicence.sendEmptyMessageDelayed(REINITIAL_LICENSE_MSG, 3*1000);
                    }
                }else{
                    reInitialLicence.sendEmptyMessageDelayed(REINITIAL_LICENSE_MSG, 3*1000);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        this.mContext = this;
    }

    private void init(){
        mVTBRSDKManager = new VTBRSDKManager(this);
        mNetMonitor = new NetworkMonitor(this);
        mDownloadAudioTips = new DownloadAudioTips();
        mAppAudioTips = new AppAudioTips();
        mRecognizeAudioTips = new RecognizeAudioTips();
        mBookPredictTips = new BookPredictTips();
        mWeakNetwork = new WeakNetwork(this);

        initSdk();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-initializes and re-registers the SDK listeners, because onPause calls
        // exit on the manager.
        mVTBRSDKManager.initialize(mLicense, null);
        mVTBRSDKManager.init();
        mVTBRSDKManager.setDownloadListener(mDownloadListener);
        mVTBRSDKManager.setFingerDetectListener(mFingerDetectListener);
        mVTBRSDKManager.setRecognizeListener(this);
        mVTBRSDKManager.setAudioStateListener(this);
        if(mInitFlag){
            mRecognizeAudioTips.startShowCoverTips();
        }
        mNetMonitor.registerNetMonitor(this);
        // Offline at resume shows state 8 and starts the no-network tips, without waiting for a
        // disconnect callback.
        if(!mNetMonitor.checkNetworkAvailable()){
            notifyUIChange(8, -2);
            mAppAudioTips.startNoNetTips();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BehaviorTracker.getInstance().uploadData();
        // Book and page ids are cleared here, so the first recognition after returning is handled
        // as a new book.
        mIsDownloadForeground = false;//如果退后台,下载设置为后台下载
        mCurBookId = -1;
        mCurPageId = -1;
        mVTBRSDKManager.stopRecognize();
        mVTBRSDKManager.closeCamera();
        mVTBRSDKManager.exit();
        mNetMonitor.unregisterNetMonitor();
        mDownloadAudioTips.removeCallbacksAndMessages(null);
        mAppAudioTips.removeCallbacksAndMessages(null);
        mRecognizeAudioTips.removeCallbacksAndMessages(null);
        ReadingRecordReporter.stopReporter();
        // Stops the license timer; only a later initializeLicense call schedules it again.
        reInitialLicence.removeMessages(REINITIAL_LICENSE_MSG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected abstract void changeUI(int state, int which);

    /**
     * Limits non-HTTP init failures to three retries; the count is only decremented, never
     * restored.
     */
    protected int retryInitCount = 3;

    public BRBaseActivity() {
        super();
    }

    public VTBRSDKManager getVTBRSDKManager(){
        return mVTBRSDKManager;
    }

    //初始化及license设置
    private void initSdk(){
        //TODO 可选的UDID类型，即使用什么标识符来区分用户
        VTBRConfigure.setUdidType(UdidType.valueOf("DRAVAREN_ID"));
    }

    /**
     * 设置状态监听
     */
    public void setActivityListener(IMainActivityListener listener){
        mActivityListener = listener;
    }

    protected void clearLicense(){
        mLicense = LICENSE;
    }

    /**
     * Passes this activity as the init listener, so onInitSuccess or onInitFail follows. It
     * records the license and time, then schedules the first re-init check 20 minutes later.
     */
    protected void initializeLicense(String license) {
        //如果License为空
        if(license.equals("")){
            return;
        }
        mVTBRSDKManager.initialize(license,this);
        mLicense = license;
        lastInitialTimestamp = System.currentTimeMillis();
        reInitialLicence.sendEmptyMessageDelayed(REINITIAL_LICENSE_MSG, 20*60*1000);
    }

    protected boolean isInitSuccess(){
        return mInitFlag;
    }

    @Override
    public void onInitSuccess() {
        // startApp sets mInitFlag before the reporter is initialized with the SDK's open and
        // device ids.
        startApp();
        ReadingRecordReporter.init(mVTBRSDKManager.getOpenID(), mVTBRSDKManager.getDeviceID());
        //没有注册米机
        if(!SharedPrefsUtil.getKeyRegisterMijiFlag(this)){
            SharedPrefsUtil.setKeyRegisterMijiFlag(this, true);
        }
    }

    protected void startApp(){
        mInitFlag = true;
        //打开摄像头
        mVTBRSDKManager.openCamera();
        VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.WELCOME_AUDIOS1);
    }

    @Override
    public void onInitFail(int errorCode, String descriptionMessage) {
        // HTTP errors only play the network-license audio with no retry. Other errors play the
        // startup-license audio and retry with the LICENSE constant while retryInitCount is above
        // zero.
        if(HttpErrCode.isHttpErr(errorCode)){
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_LICENSELOW);
        }else{
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_LICENSE_FALSE);
            if(retryInitCount > 0){
                initializeLicense(LICENSE);
                retryInitCount --;
            }
        }
    }

    //识别
    @Override
    public boolean onRecognizeSuccess(VTBRBookDataModel bookDataModel) {
        // Results without book info fall back to the cached mBookInfo, which is written back into
        // the model so the listener and reporter always see book info.
        if(bookDataModel.bookInfo!= null){
            mBookInfo = bookDataModel.bookInfo;
        }

        if(mBookInfo == null){
            return false;
        }

        bookDataModel.bookInfo = mBookInfo;
        //如果mActivityListener不为空的话，将识别到的内容展示到界面上
        if(mActivityListener!= null){
            mActivityListener.notifyRecognizeResult(bookDataModel);
        }
        //如果和上一本书比已经换过新书
        if(isNewBook(bookDataModel.bookId)){
            setCurBookInfo(bookDataModel);
            handleNewBook();
            ReadingRecordReporter.reportNewCover(bookDataModel);
            return false;
        }

        if(isNewPage(bookDataModel.pageId)) {
            //处理弱网情况
            int code = mWeakNetwork.checkWeakNetwork(bookDataModel.elapsedTime);
            // NETWORK_TIMEOUT_NO_PLAY_VIDEO consumes the result without updating the current page, so
            // the same page is checked again next time.
            if(code == WeakNetwork.NETWORK_TIMEOUT_NO_PLAY_VIDEO){
                return true;
            }
            switch (code){
                // NETWORK_UNSTABLE records the page but does not play or report it.
                case WeakNetwork.NETWORK_UNSTABLE:
                    // Stores the page but leaves handleNewPage and the page report for
                    // onAudioComplete, which runs them when the network-unstable system audio
                    // finishes.
                    setCurBookInfo(bookDataModel);
                    return true;
                case WeakNetwork.NETWORK_LOW:
                case WeakNetwork.NETWORK_TIMEOUT:
                case WeakNetwork.NETWORK_LOWDATA:
                    // These codes leave the current page unchanged, so the same page is seen as
                    // new again on the next result.
                    notifyUIChange(2, -2);
                    return true;
                // Only NETWORK_NORMAL treats the page as a normal new page: stores it, stops
                // page-turn tips and reports it. Unknown codes fall through to return false.
                case WeakNetwork.NETWORK_NORMAL:
                    setCurBookInfo(bookDataModel);
                    handleNewPage();
                    ReadingRecordReporter.reportNewPage(bookDataModel);
                    return false;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onRecognizeFail(int errorCode, String descriptionMessage) {
        if(HttpErrCode.isHttpErr(errorCode)){
            // HTTP error tips are held back during a foreground download; the UI resets to state 2
            // only if the tips call returns true.
            if(!mIsDownloadForeground){
                if(mRecognizeAudioTips.netErrorTips(errorCode, descriptionMessage)){
                    notifyUIChange(2, -2);
                }
            }
        }

        if(errorCode == 1001){//未识别成功
            // This error code passes its description to the book prediction tips.
            mBookPredictTips.actionBookPredict(descriptionMessage);
        }
    }

    @Override
    public boolean onGetBookInfoSuccess(int bookId, boolean isInit) {
        if(!isInit){
            // Always ends up returning false, because tipsFingerDdAudio returns false.
            return tipsFingerDdAudio();
        }
        return false;
    }

    @Override
    public void onGetBookInfoFail(int errorCode, String descriptionMessage) {
        if(HttpErrCode.isHttpErr(errorCode)){
            mRecognizeAudioTips.actionNetErrTips(errorCode, descriptionMessage);
        }
    }

    private boolean tipsFingerDdAudio(){
        return false;
    }

    private void setCurBookInfo(VTBRBookDataModel bookDataModel){
        mCurBookId = bookDataModel.bookId;
        mCurPageId = bookDataModel.pageId;
        mCurPageType = bookDataModel.pageType;
    }

    /**
     * Compares only against the stored id, so recognizing the same book again is not treated as
     * new.
     */
    private boolean isNewBook(int bookId){
        if(mCurBookId != bookId){
            return true;
        }
        return false;
    }

    private boolean isNewPage(int pageId){
        if(mCurPageId != pageId){
            return true;
        }
        return false;
    }

    protected void handleNewBook(){
        // A new book drops the foreground download flag, stops all SDK audio and every recognize
        // tip, and resets the UI to state 2.
        mIsDownloadForeground = false;
        notifyUIChange(2, -2);
        mVTBRSDKManager.stopAllAudio();
        mRecognizeAudioTips.stopAllTips();
    }

    protected void handleNewPage(){
        // During a foreground download a page turn plays the download-page audio instead of
        // staying silent.
        if(mIsDownloadForeground){
            //弹出提示语
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_DOWNLOAD_BRPAGE);
        }
        mRecognizeAudioTips.stopPageTurnTips();
    }

    /**
     * 音频播放开始回调
     */
    @Override
    public void onAudioStart(int type, int id) {
        // Only page audio updates the start stamp the license re-init checks against.
        if(type == VTAudioCtrl.TYPE_VOICE){
            // Starts the page elapse report with a fixed value, which adjustReportPageElapse
            // corrects when the voice completes.
            ReadingRecordReporter.reportPageElapse(1800000L, mCurBookId, mCurPageId);
            mAudioStartTimeStamp = System.currentTimeMillis();
            notifyUIChange(3, -2);
        }
    }

    /**
     * 音频播放结束回调
     */
    @Override
    public void onAudioComplete(int type, int id) {

        if(type == VTAudioCtrl.TYPE_VOICE){
            notifyUIChange(2, -2);
            mRecognizeAudioTips.startPageTurnTips();
            ReadingRecordReporter.adjustReportPageElapse();
            if(mActivityListener != null){
                //更新开始暂停按钮的状态，如果有的话
                runOnUiThread(() -> mActivityListener.notifyResetPlayCtrl());
            }
            // Stamped last, after page-turn tips start, so the re-init check waits at least 3 s
            // after this point.
            mAudioEndTimeStamp = System.currentTimeMillis();
        }else{
            // System audios drive the startup sequence: recognition only starts here, after the
            // prologue, together with cover tips and the second welcome set.
            if(id == SysAudioConstant.SYS_BR_PROLOGUE.getId()){
                mRecognizeAudioTips.startShowCoverTips();
                VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.WELCOME_AUDIOS2);
                mVTBRSDKManager.startRecognize();
            }

            //网络不稳定提示
            if(id == SysAudioConstant.SYS_NETWORK_UNSTABLE.getId()){
                // Runs the page steps deferred by the NETWORK_UNSTABLE branch of
                // onRecognizeSuccess, then plays the page it stored.
                handleNewPage();
                mVTBRSDKManager.playPageAudio(mCurBookId, mCurPageId, mCurPageType);
            }

            //手指触发实体书
            if(id == SysAudioConstant.SYS_FINGER_TANGIBLE_BOOK.getId()){
                mVTBRSDKManager.playPageAudio(mCurBookId, mCurPageId, mCurPageType);
            }
        }
    }

    public void resumeAllAudio(){
        if(mVTBRSDKManager != null){
            mVTBRSDKManager.resumeAllAudio();
            // Calls changeUI directly, so unlike notifyUIChange the activity listener is not told
            // of this state.
            changeUI(3, -2);
        }
    }

    public void pauseAllAudio(){
        if(mVTBRSDKManager != null){
            mVTBRSDKManager.pauseAllAudio();
            changeUI(2, -2);
        }
    }

    private IFingerDetectListener mFingerDetectListener = new IFingerDetectListener() {
        @Override
        public void onFingerDetectFail(int errorCode, String descriptionMessage) {

        }

        @Override
        public boolean onFingerDetectSuccess(Point2f[] handPts, Point2f[] contourPts, @Nullable int[] handState, @Nullable String[] hkPointName) {
            return false;
        }
    };

    private IDownloadListener mDownloadListener = new IDownloadListener() {
        @Override
        public void onDownloadPrepare(int type, boolean isForeground) {

        }

        @Override
        public void onDownloadStart(int type, boolean isForeground) {
            //为空网络不可用直接退出
            if(!mNetMonitor.checkNetworkAvailable()){
                return;
            }
            mIsDownloadForeground = isForeground;
            mDownloadAudioTips.startDownloadResTips(isForeground);
            if(isForeground){
                mVTBRSDKManager.stopAllAudio();
                VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.SYS_RES_DOWNLOAD_START_TIPS);
            }
        }

        @Override
        public void onDownloading(int percent, int type, boolean isForeground) {
            if(!mNetMonitor.checkNetworkAvailable()){
                return;
            }
            mIsDownloadForeground = isForeground;
            mDownloadAudioTips.updateDownloadResState(isForeground);
            if(isForeground){
                // Capped at 95 so the progress UI reaches 100 only from the unzip callbacks.
                // Example: 98 is shown as 95.
                if(percent >95){
                    percent = 95;
                }
                notifyUIChange(percent, -3);
            }
        }

        @Override
        public void onDownloadFail(int type, boolean isForeground) {
            if(!mNetMonitor.checkNetworkAvailable()){
                return;
            }
            //开启识别
            mVTBRSDKManager.reRecognize();
            mIsDownloadForeground = isForeground;
            if(isForeground){
                // Set from the callback and then cleared at once for foreground, so a failed
                // foreground download never leaves the flag true.
                mIsDownloadForeground = false;
                mVTBRSDKManager.stopAllAudio();
                mDownloadAudioTips.stopDownloadResTips();
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_DOWNLOADFAILED);
                notifyUIChange(2, -2);
            }
        }

        @Override
        public void onDownloadEnd(int type, boolean isForeground) {

        }

        @Override
        public void onUnzipStart(int type, boolean isForeground) {

        }

        @Override
        public void onUnzipError(int type, String message, boolean isForeground) {
            mIsDownloadForeground = isForeground;
            mDownloadAudioTips.stopDownloadResTips();
            if(isForeground){
                //是否在前台下载资源
                mIsDownloadForeground = false;
                mVTBRSDKManager.stopAllAudio();
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_DOWNLOAD_EF_DECOMPRESS);
                // The progress UI is completed at 100 before the reset to state 2, even on an
                // unzip error.
                notifyUIChange(100, -3);
                notifyUIChange(2, -2);
            }
        }

        @Override
        public boolean onUnzipComplete(int type, boolean isForeground) {
            // Does nothing offline, but still returns false.
            if(mNetMonitor.checkNetworkAvailable()){
                mIsDownloadForeground = isForeground;
                mDownloadAudioTips.stopDownloadResTips();
                if(isForeground){
                    mIsDownloadForeground = false;
                    mVTBRSDKManager.stopAllAudio();
                    notifyUIChange(100, -3);
                    notifyUIChange(2, -2);
                }
                if(!tipsFingerDdAudio()){
                    // Plays the current page's audio after unzipping, using the ids stored by the
                    // last recognition.
                    mVTBRSDKManager.playPageAudio(mCurBookId, mCurPageId, mCurPageType);
                }
            }
            return false;
        }
    };

    @Override
    public void onAvailable() {
        mAppAudioTips.stopNetDisconnectTips();
        mVTBRSDKManager.stopAllAudio();
        notifyUIChange(2, -2);
        if(mActivityListener != null){
            runOnUiThread(() -> mActivityListener.notifyResetPlayCtrl());
        }
        // mInitFlag and isInitSuccess hold the same value, so exactly one branch runs: recognition
        // restarts, or license init is tried again with the LICENSE constant.
        if(isInitSuccess()) {
            mVTBRSDKManager.startRecognize();
        }
        if(!mInitFlag){
            initializeLicense(LICENSE);
        }
    }

    @Override
    public void onDisconnect() {
        BehaviorTracker.getInstance().stopTrack();
        // Recognition is stopped only once the SDK was started, though audio, UI and tips are
        // reset either way.
        if(mInitFlag){
            mIsDownloadForeground = false;
            mVTBRSDKManager.stopRecognize();
        }
        mVTBRSDKManager.stopAllAudio();
        notifyUIChange(8, -2);
        if(mActivityListener != null){
            runOnUiThread(() -> mActivityListener.notifyResetPlayCtrl());
        }
        // Pending download and recognize tips are cleared, but mAppAudioTips is kept because it
        // plays the disconnect tips started next.
        mDownloadAudioTips.removeCallbacksAndMessages(null);
        mRecognizeAudioTips.removeCallbacksAndMessages(null);
        mAppAudioTips.startNetDisconnectTips();
    }

    /**
     * Value -3 carries a download percentage in state; other calls use -2. The listener is called
     * on the UI thread, and changeUI runs on the calling thread.
     */
    private void notifyUIChange(int state, int value){
        if(mActivityListener != null){
            runOnUiThread(() -> mActivityListener.notifyUIChange(state, value));
        }
        changeUI(state, value);
    }
}
