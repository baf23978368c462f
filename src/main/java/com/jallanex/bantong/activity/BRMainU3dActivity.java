package com.jallanex.bantong.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallanex.bantong.R;
import com.jallanex.bantong.fragment.MainFragment;
import com.jallanex.bantong.fragment.SettingFragment;
import com.jallanex.bantong.listener.DrawerLayoutListener;
import com.jallanex.bantong.listener.LeftMenuListener;
import com.jallanex.bantong.preview.VTCameraPreview;
import com.jallanex.bantong.utils.HeartbeatMsg;
import com.jallanex.bantong.utils.ILicenseManagerHeartbeat;
import com.jallanex.bantong.utils.LicenseManager;
import com.jallanex.bantong.utils.ProtectEyeModuleUtils;
import com.jallanex.bantong.utils.SharedPrefsUtil;

/**
 * The main reading screen: the reading fragment with the settings menu in a drawer beside it, the
 * app update's download progress, and the licence heartbeat.
 */
public abstract class BRMainU3dActivity extends BRBaseActivity
        implements DrawerLayoutListener, LeftMenuListener, ILicenseManagerHeartbeat {

    private DrawerLayout mDrawerLayout;
    private View mUpdateLayout;
    private ProgressBar mUpdateProgress;
    private TextView mUpdateText;

    /**
     * The SDK is handed the preview surface when it is created and handed null when it is
     * destroyed.
     */
    private final VTCameraPreview.SurfaceStateCallback mSurfaceStateCallback = new VTCameraPreview.SurfaceStateCallback() {
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            mVTBRSDKManager.setPreviewDisplay(holder);
        }

        @Override
        public void onSurfaceChanged() {
        }

        @Override
        public void onSurfaceDestroyed() {
            mVTBRSDKManager.setPreviewDisplay(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_br_main);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mUpdateLayout = findViewById(R.id.ll_update);
        mUpdateProgress = findViewById(R.id.pb_update);
        mUpdateText = findViewById(R.id.tv_update);

        MainFragment mainFragment = MainFragment.newInstance();
        mainFragment.setListener(this);
        SettingFragment settingFragment = SettingFragment.newInstance();
        settingFragment.setListener(this);
        // Both fragments go in as replacements in one transaction. After a recreation, the
        // fragments the system restored are swapped for these, which have their listeners set.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_main, mainFragment)
                .replace(R.id.fl_setting, settingFragment)
                .commit();

        initializeLicense(LICENSE);
        // This screen is both the context and the listener, so the token, licence and push
        // callbacks below arrive here.
        LicenseManager.StartHeart(this, this);
    }

    /**
     * A pause closed the camera and stopped recognition; once the app has started, reading goes on
     * (frames are recognized again when the re-login is back).
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Camera and recognition come back only if init succeeded and a network is up right now.
        if (isInitSuccess() && mNetMonitor.checkNetworkAvailable()) {
            mVTBRSDKManager.openCamera();
            mVTBRSDKManager.startRecognize();
        }
    }

    public VTCameraPreview.SurfaceStateCallback getSurfaceStateCallback() {
        return mSurfaceStateCallback;
    }

    /**
     * which -1 brings the app update's download progress in percent; any other change ends that
     * display. The reading states reach the preview fragment through its listener.
     */
    @Override
    protected void changeUI(int state, int which) {
        // Views are touched only on the UI thread, whichever thread calls this.
        runOnUiThread(() -> {
            if (which == -1) {
                mUpdateLayout.setVisibility(View.VISIBLE);
                // Here state is the percent. For example, 42 sets the bar to 42 of its max and is
                // shown through update_progress.
                mUpdateProgress.setProgress(state);
                mUpdateText.setText(getString(R.string.update_progress, state));
            } else {
                mUpdateLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void openSettingMenu() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void openProtectEyeMode() {
        setProtectEyeMode(true);
    }

    @Override
    public void closeProtectEyeMode() {
        setProtectEyeMode(false);
    }

    private void setProtectEyeMode(boolean open) {
        // The choice is stored first, so touchWindow applies the same mode again later.
        SharedPrefsUtil.setOpenEyeMode(this, open);
        ProtectEyeModuleUtils.getInstance().openWindowLight(this, findViewById(R.id.translate), open);
    }

    @Override
    public void onTokenInvalid() {
        // An invalid token brings no message of its own, so one is built from resources. Its
        // confirm and cancel texts and its URLs are empty, so it shows the default confirm button,
        // no cancel button and opens nothing. Its id is 0.
        revokeLicense(new HeartbeatMsg(getString(R.string.license_revoked_title), getString(R.string.license_revoked),
                "", "", "", "", 0));
    }

    @Override
    public void onLicenseInvalid(HeartbeatMsg msg) {
        revokeLicense(msg);
    }

    /**
     * The licence is gone: what activation stored is cleared, so the next start asks for it
     * again, and the app closes once the message is read.
     */
    private void revokeLicense(HeartbeatMsg msg) {
        // With the auth flag false, LaunchActivity opens the activation screen on the next start.
        SharedPrefsUtil.setLicense(this, "");
        SharedPrefsUtil.setKeyMjToken(this, "");
        SharedPrefsUtil.setAppAuthFlag(this, false);
        runOnUiThread(() -> {
            clearLicense();
            // Because it can't be cancelled, the only way out is the button, which runs
            // finishAffinity.
            showMessage(msg, this::finishAffinity).setCancelable(false);
        });
    }

    /**
     * A push message is shown once per new id.
     */
    @Override
    public void onPushMsg(HeartbeatMsg msg) {
        // A repeated id is dropped, so the same message is never shown twice in a row.
        if (msg.id == SharedPrefsUtil.getKeyPushMsgId(this)) {
            return;
        }
        SharedPrefsUtil.setKeyPushMsgId(this, msg.id);
        // The show count starts again at 1 for the new id.
        SharedPrefsUtil.setKeyPushMsgShowCnt(this, 1);
        runOnUiThread(() -> showMessage(msg, null));
    }

    /**
     * The message with its confirm button and, where it gives one, its cancel button; a button
     * with a URL opens it, then the button's action runs.
     */
    private AlertDialog showMessage(HeartbeatMsg msg, Runnable action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(msg.title)
                .setMessage(msg.content)
                .setPositiveButton(msg.confirm.isEmpty() ? getString(R.string.confirm) : msg.confirm,
                        (dialog, which) -> onMessageButton(msg.confirmUrl, action));
        // No cancel button is shown when its text is empty.
        if (!msg.cancel.isEmpty()) {
            builder.setNegativeButton(msg.cancel, (dialog, which) -> onMessageButton(msg.cancelUrl, action));
        }
        // The dialog is returned already shown, so the caller can still make it non-cancelable.
        return builder.show();
    }

    private void onMessageButton(String url, Runnable action) {
        // The URL opens first and then the action runs. On a revoked licence, the browser starts
        // before the app's screens finish.
        if (!url.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        if (action != null) {
            action.run();
        }
    }
}
