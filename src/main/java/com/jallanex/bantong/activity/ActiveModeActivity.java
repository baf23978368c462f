/*
 * Activation screen: the user either opens QRCodeScanActivity or types a code, which testAuth
 * sends to VTBaseSDKManagerExt.getLicense. On success the auth flag and license are saved, the
 * success dialog shows, and two seconds later VTBRU3dActivity starts. Success and failure both
 * route through handleAuthFail, which sets the dialog text, the button row, the warning line and
 * the voice prompt by result code. The dialog and its views are built once in initAlert and reused
 * for every result. One static MediaPlayer plays asset prompts: playMusic discards the previous
 * player before making a new one, onPause pauses it and onResume plays a fresh prompt.
 */
package com.jallanex.bantong.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.TextViewCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallanex.bantong.R;
import com.jallanex.bantong.preview.VTCameraPreview;
import com.jallanex.bantong.utils.AppManager;
import com.jallanex.bantong.utils.NetworkMonitor;
import com.jallanex.bantong.utils.SharedPrefsUtil;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.QRCodeAuthCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;

import me.jessyan.autosize.AutoSize;

public class ActiveModeActivity extends BaseActivity {
    /**
     * Message code on which ModeToastHandler finishes this activity.
     */
    private static final int HANDLER_MESSAGE_AUDIO = 1;
    /**
     * Message code on which ModeToastHandler hides the success tip, but only once two seconds have
     * passed since lastSuccessTime.
     */
    public static final int HANDLER_MESSAGE_TOAST = 3;
    public static final String INTENT_KEY_CAMERA_HEIGHT = "INTENT_KEY_CAMERA_HEIGHT";
    public static final String INTENT_KEY_CAMERA_ID = "INTENT_KEY_CAMERA_ID";
    public static final String INTENT_KEY_CAMERA_WIDTH = "INTENT_KEY_CAMERA_WIDTH";
    public static final int REQUEST_CAMERA = 2;
    /**
     * Built from FeedBackActivity, so log lines from this screen carry that class's simple name.
     */
    public static final String TAG = FeedBackActivity.class.getSimpleName();
    /**
     * Static and starting at zero; while it stays zero, the current time minus it is far above
     * 2000, so a toast message always hides the tip.
     */
    private static long lastSuccessTime = 0;
    /**
     * Static, so every instance shares one player; playMusic releases the old player before
     * creating the next, so at most one is referenced here.
     */
    private static MediaPlayer mediaPlayer = null;
    private LinearLayout btnll;
    private VTCameraPreview cameraSurfaceView;
    private FrameLayout fitCameraFrameLayout;
    private Intent intent;
    private boolean isHandleUpload;
    private boolean isNetAvailable;
    private int mCameraHeight;
    private int mCameraId;
    private int mCameraWidth;
    Context mContext;
    private ModeToastHandler modeToastHandler;
    private NetworkMonitor networkMonitor;
    private TextView title;
    private TextView tvInputActiveCode;
    private TextView tvQRCodeScan;
    private TextView tvSuccessTip;
    private TextView warnTv;
    private boolean isRequestCamera = false;
    /**
     * mRunnable keeps only the latest task built; replacing it does not remove earlier posts from
     * mHandler's queue.
     */
    Handler mHandler = null;
    Runnable mRunnable = null;
    /**
     * Set in onPause when a prompt was cut off, and read in onResume to restart playback.
     */
    private boolean isPlaying = false;
    private AlertDialog dialog = null;
    /**
     * Gate that lets the failure sound in the default branch play at most once per six seconds.
     */
    private boolean canActionNetFail = true;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.mContext = this;
        setContentView(R.layout.activity_active_mode);
        // Handler() binds to the creating thread's Looper, here the main thread, so delayed tasks
        // posted to mHandler run on the UI thread.
        this.mHandler = new Handler();
        this.modeToastHandler = new ModeToastHandler(this);
        initView();
        // initAlert must run before any SDK callback can arrive, because handleAuthFail writes to
        // the title, btnll and warnTv views that it assigns.
        initAlert();
        VTBaseSDKManagerExt.getInstance().initialize(this);
    }

    private void initView() {
        this.tvInputActiveCode = findViewById(R.id.scan_qrcode);
        this.tvQRCodeScan = findViewById(R.id.input_activecode);
        this.tvSuccessTip = findViewById(R.id.tv_success_tip);
    }

    /**
     * Public with a single View parameter, the signature Android needs for an XML onClick handler;
     * the intent is kept in the field.
     */
    public void QRCodeScanBtnClick(View view) {
        runOnUiThread(() -> {
            this.intent = new Intent(this, QRCodeScanActivity.class);
            startActivity(this.intent);
        });
    }

    /**
     * Sends the typed text as it is, with no trimming or empty check; an empty code still goes to
     * the SDK, and its answer decides the dialog.
     */
    public void InputActiveCodeBtnClick(View view) {
        testAuth(((EditText) findViewById(R.id.activce_code_input)).getText().toString());
    }

    /**
     * The SDK answers through QRCodeAuthCallback; success calls handleAuthFail with code 1, and
     * failure passes on the SDK's own code and message.
     */
    private void testAuth(String code) {
        VTBaseSDKManagerExt.getInstance().getLicense(code, new QRCodeAuthCallback() {
            @Override
            public void onQRCodeAuthSuccess(final String license) {
                // The auth flag and license are stored first, before the dialog and the delayed
                // navigation.
                SharedPrefsUtil.setAppAuthFlag(ActiveModeActivity.this.mContext, true);
                SharedPrefsUtil.setLicense(ActiveModeActivity.this.mContext, license);
                // Reuses the code-1 branch of handleAuthFail to show the success dialog and play
                // the success sound.
                ActiveModeActivity.this.handleAuthFail(1, "");
                ActiveModeActivity.this.mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ActiveModeActivity.this.runOnUiThread(() -> {
                            Intent intent = new Intent(ActiveModeActivity.this, VTBRU3dActivity.class);
                            ActiveModeActivity.this.startActivity(intent);
                            AppManager.getAppManager().finishActivity();
                        });
                    }
                };
                // Navigation waits 2000 ms, while the success dialog closes about 1000 ms after it
                // is shown, so the dialog is already gone when VTBRU3dActivity starts.
                ActiveModeActivity.this.mHandler.postDelayed(ActiveModeActivity.this.mRunnable, 2000L);
            }

            @Override
            public void onQRCodeAuthFail(int code, String message) {
                ActiveModeActivity.this.handleAuthFail(code, message);
            }
        });
    }

    // Code 1 means the license was accepted; other codes are failures
    final void handleAuthFail(final int code, String message) {
        switch (code) {
            case 1:
                // The sound starts on whatever thread calls this method, before the UI block runs.
                playMusic("sys_startup_active_succeed.mp3", false);
                runOnUiThread(() -> {
                    // title, btnll and warnTv belong to the dialog view built in initAlert.
                    ActiveModeActivity.this.title.setText(ActiveModeActivity.this.getResources().getString(R.string.license_valid));
                    ActiveModeActivity.this.btnll.setVisibility(View.GONE);
                    ActiveModeActivity.this.warnTv.setVisibility(View.GONE);
                    ActiveModeActivity.this.alertShow();
                    ActiveModeActivity.this.mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            ActiveModeActivity.this.alertDismiss();
                            try {
                                Log.e(ActiveModeActivity.TAG, "valid active code");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The success dialog closes itself after one second; the block only logs.
                    ActiveModeActivity.this.mHandler.postDelayed(ActiveModeActivity.this.mRunnable, 1000L);
                });
                return;
            // Invalid code: no sound, buttons and warning hidden, and the dialog closes after
            // three seconds.
            case 70001:
                runOnUiThread(() -> {
                    ActiveModeActivity.this.title.setText(ActiveModeActivity.this.getResources().getString(R.string.license_invalid_code));
                    ActiveModeActivity.this.btnll.setVisibility(View.GONE);
                    ActiveModeActivity.this.warnTv.setVisibility(View.GONE);
                    ActiveModeActivity.this.alertShow();
                    ActiveModeActivity.this.mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            ActiveModeActivity.this.alertDismiss();
                            try {
                                Log.e(ActiveModeActivity.TAG, "invalid startSpot");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    ActiveModeActivity.this.mHandler.postDelayed(ActiveModeActivity.this.mRunnable, 3000L);
                });
                return;
            // Limit reached: no sound and no auto-dismiss; the dialog stays until the rescan or
            // exit button is pressed.
            case 70002:
                runOnUiThread(() -> {
                    ActiveModeActivity.this.title.setText(ActiveModeActivity.this.getResources().getString(R.string.license_limit_code));
                    ActiveModeActivity.this.btnll.setVisibility(View.VISIBLE);
                    ActiveModeActivity.this.warnTv.setVisibility(View.VISIBLE);
                    ActiveModeActivity.this.alertShow();
                });
                return;
            // Activation failed: failure sound, buttons shown, warning hidden, and the dialog left
            // open.
            case 70003:
                playMusic("sys_startup_active_failed.mp3", false);
                runOnUiThread(() -> {
                    // The string resource holds a literal backslash-n pair; replace turns each one
                    // into a real line break.
                    ActiveModeActivity.this.title.setText(ActiveModeActivity.this.getResources().getString(R.string.license_failed).replace("\\n", "\n"));
                    ActiveModeActivity.this.btnll.setVisibility(View.VISIBLE);
                    ActiveModeActivity.this.warnTv.setVisibility(View.GONE);
                    ActiveModeActivity.this.alertShow();
                });
                return;
            // Any other code sets no text and shows nothing; it only closes an open dialog after
            // 500 ms.
            default:
                // Throttle example: a failure at t=0 plays the sound and clears the flag, one at
                // t=3 s is silent, and once t=6 s passes the flag is set again, so the next one
                // plays.
                if (this.canActionNetFail) {
                    playMusic("sys_network_notdata.mp3", false);
                    this.canActionNetFail = false;
                    this.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActiveModeActivity.this.canActionNetFail = true;
                        }
                    }, 6000L);
                }
                runOnUiThread(() -> {
                    ActiveModeActivity.this.mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            ActiveModeActivity.this.alertDismiss();
                        }
                    };
                    ActiveModeActivity.this.mHandler.postDelayed(ActiveModeActivity.this.mRunnable, 500L);
                });
                return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is closed on pause, and a playing prompt is paused with isPlaying recorded so
        // that onResume can restart it.
        alertDismiss();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            this.isPlaying = true;
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume plays a fresh prompt chosen by connectivity; playMusic releases the paused
        // player first.
        if (NetworkMonitor.isNetworkConnected(this)) {
            playMusic("sys_startup_active_code_request.mp3", false);
        } else {
            playMusic("sys_network_disconnection.mp3", false);
        }
        // mediaPlayer now points to the player that playMusic just created, so this start acts on
        // the new prompt, not the paused one.
        if (mediaPlayer != null && this.isPlaying) {
            mediaPlayer.start();
        }
    }

    @Override
    protected void onDestroy() {
        // onPause has already paused any prompt, which nothing resumes once the screen is gone.
        releaseMediaPlayer();
        super.onDestroy();
    }

    /**
     * On IOException, for example a missing asset, the stack trace is printed and the new player
     * stays unprepared and silent.
     */
    private void playMusic(String pathName, boolean isLooping) {
        AssetManager assets = getAssets();
        releaseMediaPlayer();
        mediaPlayer = new MediaPlayer();
        try {
            // openFd needs the asset stored uncompressed in the APK; otherwise it throws an
            // IOException, which is caught below.
            AssetFileDescriptor fileDescriptor = assets.openFd(pathName);
            mediaPlayer.reset();
            // Offset and length pick the asset's bytes out of the package file the descriptor
            // refers to; the descriptor can be closed once setDataSource returns.
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();
            // prepare is synchronous and blocks the calling thread until the player is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isPlaying() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Stops and releases the shared player and clears the field; with no player it returns at
     * once.
     */
    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer == null) {
                return;
            }
            // A player in an error state throws IllegalStateException here; it is still released.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (IllegalStateException unused) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Builds the result dialog once; every handleAuthFail branch reuses it by changing the title
     * text and the visibility of btnll and warnTv.
     */
    private void initAlert() {
        this.dialog = new AlertDialog.Builder(this).create();
        // Not cancelable, so back presses and outside taps cannot close it; the buttons or
        // alertDismiss do.
        this.dialog.setCancelable(false);
        View view = View.inflate(getApplicationContext(), R.layout.custom_dialog1, null);
        this.dialog.setView(view);
        this.dialog.setCancelable(false);
        // A transparent window background lets the inflated layout define the visible shape.
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.title = view.findViewById(R.id.licensedescrib);
        // Long messages shrink to fit the title.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this.title, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        this.warnTv = view.findViewById(R.id.warn);
        this.btnll = view.findViewById(R.id.btnll);
        final Button button = view.findViewById(R.id.exit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit hands off to AppManager.AppExit with this activity.
                AppManager.getAppManager().AppExit(ActiveModeActivity.this);
            }
        });
        final Button button2 = view.findViewById(R.id.rescan);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rescan just closes the dialog, so another code can be tried.
                ActiveModeActivity.this.alertDismiss();
            }
        });
    }

    /**
     * Shows the dialog only if it is hidden and its owning activity is neither finishing nor
     * destroyed, then sizes it; AutoSize.cancelAdapt runs even when nothing is shown.
     */
    private void alertShow() {
        AutoSize.cancelAdapt(this);
        if (this.dialog != null && !this.dialog.isShowing()) {
            try {
                // The dialog's context wraps this activity; unwrapping it allows the finishing and
                // destroyed checks, and a failed cast lands in the catch below.
                Context baseContext = ((ContextWrapper) this.dialog.getContext()).getBaseContext();
                if ((baseContext instanceof Activity) && !((Activity) baseContext).isFinishing() && !((Activity) baseContext).isDestroyed()) {
                    this.dialog.show();
                    int screenWidth = AppManager.getScreenWidth(getApplicationContext());
                    int screenHeight = AppManager.getScreenHeight(getApplicationContext());
                    // Width is 80 percent of the shorter side, divided by 10 first: 1080x1920
                    // gives 1080/10*8 = 864, and 1085 also gives 864 because integer division
                    // drops the remainder.
                    if (screenWidth > screenHeight) {
                        screenWidth = screenHeight;
                    }
                    // Dialog takes 80% of the shorter screen side
                    Window window = this.dialog.getWindow();
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.width = (screenWidth / 10) * 8;
                    window.setAttributes(attributes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismisses only if the dialog is showing; exceptions from dismiss are printed, not thrown.
     */
    private void alertDismiss() {
        if (this.dialog != null && this.dialog.isShowing()) {
            try {
                this.dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handler built in onCreate on the main thread; messages are ignored once the weakly held
     * activity has been cleared.
     */
    public class ModeToastHandler extends Handler {
        private WeakReference<Activity> weakReference;

        public ModeToastHandler(Activity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (this.weakReference.get() == null) {
                return;
            }
            switch (message.what) {
                case HANDLER_MESSAGE_AUDIO:
                    ActiveModeActivity.this.finish();
                    return;
                case HANDLER_MESSAGE_TOAST:
                    // Example: with lastSuccessTime set 1500 ms ago nothing happens, while 2000 ms
                    // or more hides the tip.
                    if (System.currentTimeMillis() - ActiveModeActivity.lastSuccessTime >= 2000) {
                        ActiveModeActivity.this.tvSuccessTip.setVisibility(View.GONE);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
