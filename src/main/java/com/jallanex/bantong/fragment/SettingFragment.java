package com.jallanex.bantong.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallanex.bantong.R;
import com.jallanex.bantong.activity.FeedBackActivity;
import com.jallanex.bantong.activity.ReadingRecordActivity;
import com.jallanex.bantong.activity.SearchBookActivity;
import com.jallanex.bantong.activity.ShowAgreement;
import com.jallanex.bantong.audiotips.ClickAudioListener;
import com.jallanex.bantong.fragment.dialog.CopyrightDialogFragment;
import com.jallanex.bantong.fragment.dialog.QRCodeDialogFragment;
import com.jallanex.bantong.listener.LeftMenuListener;
import com.jallanex.bantong.utils.PackageUtils;
import com.jallanex.bantong.utils.SharedPrefsUtil;
import com.jallanex.bantong.view.SwitchButtonView;

import java.lang.ref.WeakReference;

public class SettingFragment extends BaseFragment {
    /**
     * Message.what value that DelayToFeedbackHandler answers by opening the feedback screen;
     * messages with any other value are ignored.
     */
    private static final int HANDLER_DELAY_KEY = 1;
    public final static String TAG = "SettingFragment";
    private LinearLayout llReadingRecord, llCopyright, llSearchBook, llShowActivationCode;

    private TextView tvVersionName;
    private SwitchButtonView switchEye;
    private boolean isOpenProtectEyeMode;
    private LeftMenuListener listener;
    private CopyrightDialogFragment mCopyrightDialogFragment;
    private QRCodeDialogFragment mShowActivationCodeFragment;
    private FragmentManager manager;
    private DelayToFeedbackHandler handler;
    /**
     * Read once in onCreate, so a code stored later shows only after the fragment is recreated; it
     * also decides in initView whether the activation-code row is visible.
     */
    private String mActivationCode = "";//激活码
    private View rootView;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCopyrightDialogFragment = new CopyrightDialogFragment();
        mShowActivationCodeFragment = new QRCodeDialogFragment();
        // mActivity comes from BaseFragment; the handler itself references it only weakly and uses
        // it as a check that the activity still exists.
        handler = new DelayToFeedbackHandler(mActivity);
        // A child manager ties both dialogs to this fragment's lifecycle instead of the
        // activity's.
        manager = getChildFragmentManager();
        mActivationCode = SharedPrefsUtil.getKeyOriginLicense(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_left, container, false);
        initView(rootView);
        return rootView;
    }


    /**
     * With no listener set, taps on the eye-protection switch are ignored.
     */
    public void setListener(LeftMenuListener  listener) {
        this.listener = listener;
    }

    public LeftMenuListener getListener() {
        return listener;
    }

    private SpannableString getAgreementStr() {
        String versionName = PackageUtils.getVersionName(mActivity);
        String text = "《用户使用协议》&《隐私政策》 " + getString(R.string.version, "伴瞳阅读", versionName);
        SpannableString spannableString = new SpannableString(text);
        // Indices count characters of the fixed prefix: 《 is 0 and 用户使用协议 is 1 to 6, so [1,7)
        // underlines, colors and links the agreement title; 》 is 7, & is 8, 《 is 9, so [10,14)
        // covers 隐私政策. Editing the prefix text means moving these bounds.
        spannableString.setSpan(new UnderlineSpan(), 1, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Both links open ShowAgreement, and only the "type" extra, agreement or privacy, tells it
        // which document to show.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ShowAgreement.class);
                intent.putExtra("type", "agreement");
                startActivity(intent);

            }
        }, 1, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 1, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new UnderlineSpan(), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ShowAgreement.class);
                intent.putExtra("type", "privacy");
                startActivity(intent);

            }
        }, 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 初始化控件
     */
    private void initView(View view) {
        llReadingRecord = view.findViewById(R.id.ll_reading_record);
        llCopyright = view.findViewById(R.id.ll_copyright);
        switchEye = view.findViewById(R.id.switch_eye);
        tvVersionName = view.findViewById(R.id.tv_version_name);
        llSearchBook = view.findViewById(R.id.ll_search_book);
        llShowActivationCode = view.findViewById(R.id.ll_show_activation_code);
        PackageUtils.getVersionName(mActivity);
        tvVersionName.setText(getAgreementStr());
        // Without LinkMovementMethod the ClickableSpans are drawn but never receive taps.
        tvVersionName.setMovementMethod(LinkMovementMethod.getInstance());

        switchEye.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View view) {
                // The switch only forwards its state to the listener; nothing in this class writes
                // the eye-mode preference back.
                if (listener == null) return;
                if (switchEye.isOpened()) {
                    //打开,提醒打开护眼模式
                    listener.openProtectEyeMode();
                } else {
                    //关闭,提醒关闭护眼模式
                    listener.closeProtectEyeMode();
                }
            }
        });

        // Each row is disabled before its action and re-enabled by the called method once the
        // launch or show call returns, including the early-return paths, so no row stays disabled.
        llReadingRecord.setOnClickListener(v -> {
            llReadingRecord.setEnabled(false);
            showReadRecordDialog();
        });
        llCopyright.setOnClickListener(v -> {
            llCopyright.setEnabled(false);
            showCopyrightDialog();
        });

        llSearchBook.setOnClickListener(v -> {
            llSearchBook.setEnabled(false);
            showSearchBook();
        });
        llShowActivationCode.setOnClickListener(v -> {
            llShowActivationCode.setEnabled(false);
            showActivationCode();
        });

        // The switch starts from the saved preference every time the view is created.
        isOpenProtectEyeMode = SharedPrefsUtil.getOpenEyeMode(getContext());
        switchEye.setOpened(isOpenProtectEyeMode);

        //没有激活码时隐藏激活码入口
        if (TextUtils.isEmpty(mActivationCode)) {
            llShowActivationCode.setVisibility(View.GONE);
            // line4 is hidden together with the activation-code row, so no separator is left where
            // the row was.
            view.findViewById(R.id.line4).setVisibility(View.GONE);
        }
    }

    //打开阅读记录页面
    private void showReadRecordDialog() {
        Intent intent = new Intent(getContext(), ReadingRecordActivity.class);
        startActivity(intent);
        llReadingRecord.setEnabled(true);
    }

    //显示搜索图书软件
    private void showSearchBook() {
        startActivity(new Intent(getContext(), SearchBookActivity.class));
        llSearchBook.setEnabled(true);
    }

    //显示激活码
    private void showActivationCode() {
        // Both dialogs are created in onCreate, so this branch only has to re-enable the row.
        if (mShowActivationCodeFragment == null) {
            llShowActivationCode.setEnabled(true);
            return;
        }
        // Passes the stored activation code through QRCodeDialogFragment's three-argument show,
        // with the canonical class name as the fragment tag.
        mShowActivationCodeFragment.show(manager, QRCodeDialogFragment.class.getCanonicalName(), mActivationCode);
        llShowActivationCode.setEnabled(true);
    }


    /**
     * 打开版权信息弹窗
     */
    private void showCopyrightDialog() {
        if (mCopyrightDialogFragment == null) {
            llCopyright.setEnabled(true);
            return;
        }
        mCopyrightDialogFragment.show(manager, CopyrightDialogFragment.class.getCanonicalName());
        llCopyright.setEnabled(true);
    }

    /**
     * 打开反馈页面
     */
    private void toFeedback() {
        Intent intent = new Intent(getContext(), FeedBackActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * An inner class, so handleMessage can call the fragment's toFeedback; the weak activity
     * reference decides whether the message is acted on.
     */
    public class DelayToFeedbackHandler extends Handler {
        private WeakReference<Activity> activityWeakReference;

        public DelayToFeedbackHandler(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity has been collected, the message is dropped and no feedback screen
            // is started.
            if (activityWeakReference != null && activityWeakReference.get() != null) {
                if (msg.what == HANDLER_DELAY_KEY) {
                    toFeedback();
                }
            }
        }
    }
}
