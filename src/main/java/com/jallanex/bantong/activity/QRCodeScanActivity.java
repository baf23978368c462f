/*
 * Drives QR-code activation. A camera scan through ZXingView, or a single gallery image picked
 * with BGAPhotoPickerActivity, yields text; onScanQRCodeSuccess strips its whitespace, stores it
 * and hands it to LicenseManager.GetLicense. The result returns through onGetLicense, is posted as
 * a message to IntentHandler, and handleGetLicenseEvent routes it by error code. Code 0 passes the
 * stored license to VTBaseSDKManagerExt, whose success opens VTBRU3dActivity and whose failures go
 * to handleAuthFail. Spoken prompts from assets share one static MediaPlayer; the camera runs
 * between onStart and onStop, and delayed work lives on mHandler, which onDestroy nulls.
 */
package com.jallanex.bantong.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.TextViewCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.jallanex.bantong.R;
import com.jallanex.bantong.utils.AppManager;
import com.jallanex.bantong.utils.ILicenseManager;
import com.jallanex.bantong.utils.LicenseManager;
import com.jallanex.bantong.utils.NetworkMonitor;
import com.jallanex.bantong.utils.SharedPrefsUtil;
import com.jallanex.bantong.view.CustomPopupWindow;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.QRCodeAuthCallback;

import java.io.IOException;
import java.util.ArrayList;

import me.jessyan.autosize.AutoSize;

/**
 * 二维码识别界面
 */

public class QRCodeScanActivity extends BaseActivity implements View.OnClickListener, QRCodeView.Delegate, ILicenseManager {
    private final static String TAG = QRCodeScanActivity.class.getSimpleName();
    /**
     * Delay in milliseconds (15 s) for the runnable that popshow posts to mHandler.
     */
    public static final int SCAN_GUILD = 15000;
    /**
     * Single reusable failure dialog built by initAlert; handleAuthFail rewrites its title and
     * toggles its buttons and warning per error code instead of creating new dialogs.
     */
    private AlertDialog dialog = null;
    //是否在播放语音
    private boolean isPlaying = false;
    /**
     * Static, so every instance of this activity shares one player; playMusic releases the old
     * player before creating a new one, so this field holds at most one prompt at a time.
     */
    private static MediaPlayer mediaPlayer = null;
    private static boolean isXuanzhuan = false;
    /**
     * Created in onCreate and set to null in onDestroy; handleAuthFail treats that null as the
     * sign that the screen is gone.
     */
    private Handler mHandler = null;
    /**
     * Holds only the most recently scheduled dismiss-and-rescan task from handleAuthFail, so
     * onDestroy can cancel just that one.
     */
    private Runnable mRunnable = null;
    /**
     * Gate that lets the network-failure prompt in handleAuthFail play at most once per 6 seconds;
     * it is cleared when the prompt plays and reset by a delayed task.
     */
    private boolean canActionNetFail = true;
    private ImageView guildImg = null;
    private Runnable popRunnable = null;
    private CustomPopupWindow mPop;
    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, so
     * license results posted from onGetLicense are handled on that thread.
     */
    public QRCodeScanActivity() {
        intentHandler = new IntentHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        mContext = this;
        if (mPop == null) {
            // Guide popup sized 600 x 500 dp converted to pixels; it is created here but first
            // shown once the window is attached.
            mPop = new CustomPopupWindow(this, R.layout.guild, dip2px(this, 600), dip2px(this, 500));
        }
        AppManager.getAppManager().addActivity(this);
        mHandler = new Handler();
        initAlert();
        mZXingView = findViewById(R.id.zxingview);
        mZXingView.setDelegate(this);
        // false makes the decoder search the whole preview frame, not only the drawn scan box.
        mZXingView.getScanBoxView().setOnlyDecodeScanBoxArea(false);

        // The SDK is initialized here, before handleGetLicenseNoErr later calls getLicense on the
        // same instance.
        VTBaseSDKManagerExt.getInstance().initialize(this);

        btnScanLocalPicture = findViewById(R.id.btn_scan_local_picture);
        btnScanLocalPicture.setOnClickListener(this);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A popup needs the activity window's token, so it is shown from here rather than from
        // onCreate.
        popshow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismissing while detaching keeps the popup window from outliving the activity window.
        if (mPop != null && isShow) {
            mPop.dismissPop();
        }
    }

    private boolean isShow = false;

    //弹出框
    private void popshow() {
        // Posting defers showAtLocation until the anchor view has been laid out; the popup sits
        // centered at the bottom.
        findViewById(R.id.QRScanVIew).post(() -> mPop.showAtLocation(findViewById(R.id.QRScanVIew), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0));
        // Set at once, before the posted show actually runs, so handleAuthFail will not call
        // popshow again.
        isShow = true;
        popRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        mHandler.postDelayed(popRunnable, SCAN_GUILD);

    }

    private void translateAnimation(long delayTime, float moveY) {
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, moveY); //移动的属性
        translateAnimation.setDuration(delayTime); // 移动的时间
        translateAnimation.setFillAfter(true); //是否停住
        guildImg.setAnimation(translateAnimation); //图片开始移动
        translateAnimation.startNow(); // 立即移动 | translateAnimation.start()下一个周期开始移动
    }

    /*
     * dp转 px
     */
    public static float dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The added 0.5 rounds the value when a caller truncates it; e.g. density 2.0 and 600 dp
        // give 1200.5, which truncates to 1200.
        return dpValue * scale + 0.5f;
    }

    // 隐藏底部导航栏
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            // API 12 to 18 can only hide the navigation bar.
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // From API 19, immersive sticky hides both bars and lets them reappear briefly on a
            // swipe before hiding again.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    ZXingView mZXingView;
    /**
     * Request code that lets onActivityResult tell the photo picker's result apart from any other.
     */
    private static final int REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY = 666;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_scan_local_picture) {
            Intent photoPickerIntent = new BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(null) // 拍照后照片的存放目录，如果不传递该参数的话则不开启图库里的拍照功能
                    .maxChooseCount(1) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合，可以传 null
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build();
            // Set before launching the picker so the onResume that follows the return skips the
            // voice prompts.
            mFlagScanLocalPicture = true;
            startActivityForResult(photoPickerIntent, REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY);
        }
    }

    //  判断是否从本地图片中选择
    private boolean mFlagScanLocalPicture = false;
    private ImageView btnScanLocalPicture;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Detection is restarted whatever the result, including a cancelled pick.
        mZXingView.startSpotAndShowRect();
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY) {
            final ArrayList<String> photos = BGAPhotoPickerActivity.getSelectedPhotos(data);
            // maxChooseCount(1) means only the first path matters; decodeQRCode reports through
            // the same delegate callbacks as a camera scan.
            String fileName = photos.get(0);
            mZXingView.decodeQRCode(fileName);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera runs only while the activity is visible; onStop releases it.
        mZXingView.startCamera();
        mZXingView.showScanRect();
        mZXingView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        mZXingView.stopCamera();
        popRunnable = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mZXingView.onDestroy();
        if (mHandler != null) {
            // removeCallbacks cancels only the last task stored in mRunnable; nulling mHandler
            // afterwards makes later handleAuthFail calls return early.
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        // A failure while closing the dialog is printed and swallowed so the remaining cleanup
        // still runs.
        try {
            alertDismiss();
            dialog.cancel();
            dialog = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // onPause has already paused any prompt, which nothing resumes once the screen is gone.
        releaseMediaPlayer();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        alertDismiss();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Remembers that a prompt was interrupted so onResume starts the player again.
            isPlaying = true;
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the gallery picker skips the prompts; the flag is cleared right after,
        // so the next resume plays them again.
        if (!mFlagScanLocalPicture) {
            if (NetworkMonitor.isNetworkConnected(this)) {
                // Which prompt plays depends on the network state at each resume.
                playMusic("sys_startup_qrcode_scan.mp3", false);
            } else {
                playMusic("sys_network_disconnection.mp3", false);
            }
            if (mediaPlayer != null && isPlaying) {
                mediaPlayer.start();
            }
        }
        mFlagScanLocalPicture = false;
    }

    /**
     * Message 'what' code for license results: -65533 + (-1) = -65534, matched by IntentHandler.
     */
    private final int INTENT_GET_LICENSE_EVENT = -65533 + (-1);
    Context mContext;
    private TextView title;
    private LinearLayout btnll;
    private TextView warnTv;

    private void initAlert() {

        // Built once per activity; being non-cancelable, it closes only through the exit or rescan
        // buttons, handleAuthFail's timed task, or alertDismiss.
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        View view = View.inflate(getApplicationContext(), R.layout.custom_dialog1, null);
        dialog.setView(view);
        dialog.setCancelable(false);
        // A transparent window background lets only the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        title = view.findViewById(R.id.licensedescrib);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(title, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        warnTv = view.findViewById(R.id.warn);
        btnll = view.findViewById(R.id.btnll);

        Button button = view.findViewById(R.id.exit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit closes the whole app through AppManager rather than just this screen.
                AppManager.getAppManager().AppExit(QRCodeScanActivity.this);
            }
        });
        // "重新扫描"按钮
        Button button2 = view.findViewById(R.id.rescan);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDismiss();
                // Rescan closes the dialog and resumes QR detection on the still-running camera.
                mZXingView.startSpot();
            }
        });


    }

    private void alertShow() {

        // AutoSize adaptation is cancelled for this activity before the dialog is shown.
        AutoSize.cancelAdapt(this);
        if (dialog != null && !dialog.isShowing()) {
            try {
                // The dialog's context wraps the activity; showing a dialog for a finishing or
                // destroyed activity throws, so both are checked first.
                ContextWrapper contextWrapper = (ContextWrapper) dialog.getContext();
                Context context = contextWrapper.getBaseContext();
                if (context instanceof Activity) {

                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        dialog.show();

                        int width = AppManager.getScreenWidth(getApplicationContext());
                        int height = AppManager.getScreenHeight(getApplicationContext());

                        // Width becomes the shorter screen side, and the dialog takes 8/10 of it
                        // with the division done first: 1080 gives 108 * 8 = 864 px, and 1085 also
                        // gives 864.
                        if (width > height) {
                            width = height;
                        }

                        Window mWindow = dialog.getWindow();
                        WindowManager.LayoutParams p = mWindow.getAttributes();
                        p.width = (width / 10) * 8;
                        mWindow.setAttributes(p);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

        }
    }

    private void alertDismiss() {

        // Dismissing only a showing dialog lets onPause, onDestroy and the timed tasks call this
        // repeatedly without effect.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    public static String replaceBlank(String src) {
        // Removes carriage returns, line feeds, tabs and spaces anywhere in the text, e.g. " AB
        // C\n" becomes "ABC".
        return src.replace("\r", "").replace("\n", "").replace("\t", "").replace(" ", "");
    }

    @Override
    public void onScanQRCodeSuccess(String qrString) {
        // 扫码成功标志，是否在播放 scan_ef.mp3
        if (!isPlaying()) {
            // The scan-success sound plays only if no prompt is already playing, since playMusic
            // would cut that prompt off.
            playMusic("sys_startup_qrcode_scan_ef.mp3", false);
        }
        try {
            // Blocks the calling thread for 0.5 s before the network check and the license
            // request.
            Thread.sleep(500);//休眠0.5秒
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (NetworkMonitor.isNetworkConnected(this))//判断网络是否连接
        {
            String qrCode = "";
            // A null or empty scan leaves qrCode as "" and skips storing, but the request is still
            // made with it.
            if (qrString != null && !qrString.isEmpty()) {
                qrCode = replaceBlank(qrString);
                SharedPrefsUtil.setKeyOriginLicense(getApplicationContext(), qrCode);
            }
            testAuth(qrCode);
        } else {
            // Without network the scanner is restarted so the user can scan again; the disconnect
            // prompt plays only when a player exists and is idle.
            mZXingView.startSpot();
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                playMusic("sys_network_disconnection.mp3", false);
            }
        }
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        // The dark-environment hint is appended to the current tip once and cut off again when
        // light returns, so the base tip survives repeated changes.
        String tipText = mZXingView.getScanBoxView().getTipText();
        String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                mZXingView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                // Taking the substring up to the hint's index restores the text as it was before
                // the hint was added.
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                mZXingView.getScanBoxView().setTipText(tipText);
            }
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, "打开相机出错");
    }

    private IntentHandler intentHandler;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default finish, AppExit also closes the rest of the app.
        AppManager.getAppManager().AppExit(this);
    }

    //set license
    private void testAuth(String qrCode) {
        // This activity is passed as the ILicenseManager listener, so the outcome arrives in
        // onGetLicense.
        LicenseManager.GetLicense(getApplicationContext(), qrCode, this);
    }

    /**
     * 校验失败处理
     * @param code
     * @param message
     */
    final void handleAuthFail(int code, String message){
        // A result that arrives after onDestroy finds no screen to show it on.
        if (mHandler == null) {
            return;
        }
        // 70001 shows the dialog without buttons and closes it after 4 s to rescan; 70002 and
        // 70003 show buttons and wait for the user; any other code, treated as a network error,
        // shows nothing and resumes scanning after 0.5 s. UI work goes through runOnUiThread.
        switch (code){
            // 授权码无效
            case 70001:
                playMusic("sys_startup_qrcode_invalid.mp3", false);
                runOnUiThread(() -> {
                    title.setText(getResources().getString(R.string.license_invalid));
                    btnll.setVisibility(View.GONE);
                    warnTv.setVisibility(View.GONE);
                    alertShow();
                    // Shows the guide popup if it has not been shown yet.
                    if(!isShow){
                        popshow();
                    }
                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            alertDismiss();
                            try{
                                Log.e(TAG, "invalid startSpot");
                                mZXingView.startSpot();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    };
                    // Overwriting mRunnable means onDestroy can cancel only this latest task.
                    mHandler.postDelayed(mRunnable, 4000);//延迟4秒执行
                });
                break;
            // 达到试用上限
            case 70002:
                playMusic("sys_startup_qrcode_limit.mp3", false);
                runOnUiThread(() -> {
                    title.setText(getResources().getString(R.string.license_limit));
                    btnll.setVisibility(View.VISIBLE);
                    warnTv.setVisibility(View.VISIBLE);
                    alertShow();
                });
                break;
            // 授权码错误
            case 70003:
                playMusic("sys_startup_qrcode_false.mp3", false);
                runOnUiThread(() -> {
                    // The string resource holds a literal backslash-n, which is turned into a real
                    // line break here.
                    title.setText(getResources().getString(R.string.license_failed).replace("\\n", "\n"));
                    btnll.setVisibility(View.VISIBLE);
                    warnTv.setVisibility(View.GONE);
                    alertShow();
                });
                break;
            // 网络错误
            default:
                if (canActionNetFail) {
                    playMusic("sys_network_notdata.mp3", false);
                    canActionNetFail = false;
                    // The gate reopens 6 s later, so repeated failures within that window stay
                    // silent while scanning still restarts.
                    mHandler.postDelayed(() -> canActionNetFail = true, 6*1000);
                }
                runOnUiThread(() -> {
                    mRunnable = () -> {
                        alertDismiss();
                        mZXingView.startSpot();
                    };
                    mHandler.postDelayed(mRunnable, 500);//延迟0.5秒执行
                });
                break;
        }
    }

    final void playMusic(final String pathName, final boolean isLooping) {
        AssetManager am = getAssets();
        // Any prompt already playing is stopped and released first, so a new prompt cuts off the
        // old one.
        releaseMediaPlayer();
        mediaPlayer = new MediaPlayer();
        AssetFileDescriptor fileDescriptor;
        try {
            fileDescriptor = am.openFd(pathName);
            mediaPlayer.reset();
            // Asset files live inside the APK, so the descriptor plus start offset and length
            // selects this file's bytes; the descriptor may be closed once setDataSource returns.
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();
            // prepare() is synchronous, so the calling thread waits until the asset is ready; if
            // opening fails, the new unprepared player stays in mediaPlayer.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否在播放
     */
    private boolean isPlaying() {
        if (mediaPlayer != null) {
            try {
                // A released or errored player throws IllegalStateException, reported here as not
                // playing.
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }

    /**
     * 停止当前音频的播放
     */
    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // Setting the field to null after release lets isPlaying and the other null checks
                // treat the player as gone.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException ignore) {
            // A player in an error state is still released.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /*
     *  领取授权的流程
     */

    public class IntentHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only license-result messages are handled; other codes are ignored.
            switch (msg.what) {
                case INTENT_GET_LICENSE_EVENT:
                    handleGetLicenseEvent(msg);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onGetLicense(String license, int errcode, String msg) {
        // errcode goes in arg1 and the text in obj; the license argument is not put in the
        // message, because handleGetLicenseEvent reads it from SharedPrefsUtil. Sending through
        // intentHandler moves the handling onto that handler's thread.
        Message message = Message.obtain();
        message.what = INTENT_GET_LICENSE_EVENT;
        message.arg1 = errcode;
        message.obj = msg;
        message.setTarget(intentHandler);
        message.sendToTarget();
    }

    public void handleGetLicenseNoErr(String license) {
        // On success the auth flag and the SDK response, stored as the license, are saved before
        // the camera stops, VTBRU3dActivity starts and AppManager finishes the current activity;
        // any failure code goes to handleAuthFail.
        VTBaseSDKManagerExt.getInstance().getLicense(license, new QRCodeAuthCallback() {
            @Override
            public void onQRCodeAuthSuccess(String response) {
                playMusic("sys_startup_qrcode_succeed.mp3", false);
                mZXingView.stopSpot();
                SharedPrefsUtil.setAppAuthFlag(mContext, true);
                SharedPrefsUtil.setLicense(mContext, response);
                runOnUiThread(() -> {
                    mZXingView.stopCamera();
                    Intent newOne = new Intent(QRCodeScanActivity.this, VTBRU3dActivity.class);
                    startActivity(newOne);
                    AppManager.getAppManager().finishActivity();
                });
            }

            @Override
            public void onQRCodeAuthFail(int code, String message) {
                handleAuthFail(code, message);
            }
        });
    }

    public void handleGetLicenseInvalidEvent(String msg) {

        // Unlike the reusable failure dialog, each of these handlers builds a fresh non-cancelable
        // dialog.
        AutoSize.cancelAdapt(this);
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setTitle("提示");
        localBuilder.setMessage(msg);
        localBuilder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Exit ends the whole process, not just this activity.
                System.exit(0);

            }
        });
        localBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Confirm clears the stored license, auth flag and token, sets the event flag, and
                // restarts detection so a new code can be scanned.
                SharedPrefsUtil.setLicense(getApplicationContext(), "");
                SharedPrefsUtil.setAppAuthFlag(getApplicationContext(), false);
                SharedPrefsUtil.setKeyMjToken(getApplicationContext(), "");
                SharedPrefsUtil.setKeyMjEventFlag(getApplicationContext(), true);

                try {
                    Log.e(TAG, "invalid startSpot");
                    mZXingView.startSpot();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        localBuilder.setCancelable(false);
        localBuilder.show();
    }


    //激活次数已满
    public void handleGetLicenseQuota() {

        AutoSize.cancelAdapt(this);
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setTitle("提示");

        localBuilder.setMessage("当前活动配额已满，请明天再来吧。");
        localBuilder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The only button finishes this screen; no rescan is offered.
                finish();

            }
        });
        localBuilder.setCancelable(false);
        localBuilder.show();

    }


    //网络激活失败
    public void handleGetLicenseOther() {

        AutoSize.cancelAdapt(this);
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
        localBuilder.setTitle("提示");
        localBuilder.setMessage("当前网络开小差，请一会儿再试试吧。");
        localBuilder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Same shape as the quota dialog; only the message differs.
                finish();

            }
        });
        localBuilder.setCancelable(false);
        localBuilder.show();

    }


    public void handleGetLicenseEvent(Message msg) {

        // The license comes from SharedPrefsUtil, not from the message, and is read even when
        // errcode is not 0.
        String license = SharedPrefsUtil.getKeyMjLicense(getApplicationContext());

        int errcode = msg.arg1;
        String message = (String) msg.obj;


        // Routing by errcode: 0 continues activation, -65535 shows the invalid-license dialog,
        // -65278 the quota dialog, and any other value, e.g. -1, the network-failure dialog.
        if (errcode == 0) {
            handleGetLicenseNoErr(license);
        } else if (errcode == -65535) {


            handleGetLicenseInvalidEvent(message);//授权失败


        } else if (errcode == -65278) {


            handleGetLicenseQuota();

        } else {

            //其他错误
            handleGetLicenseOther();//网络激活失败


        }
    }
}
