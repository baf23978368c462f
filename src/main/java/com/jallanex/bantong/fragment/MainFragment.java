/*
 * Hosts the main screen: a pager with swiping turned off, whose adapter is built from a list
 * holding only the preview fragment, plus a settings button and two indicator icons. The icons
 * switch pages through setCurrentItem, and both the icon taps and page-selection events feed
 * refreshBottomPoint, which marks the selected icon. A single overlay view, viewBg, is shared with
 * the preview fragment, the pager and the eye-protection utility. At the end of view setup, a
 * message is queued to ViewHandler, which later shows the indicator row.
 */
package com.jallanex.bantong.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jallanex.bantong.R;
import com.jallanex.bantong.adapter.VPFragmentAdapter;
import com.jallanex.bantong.audiotips.ClickAudioListener;
import com.jallanex.bantong.listener.DrawerLayoutListener;
import com.jallanex.bantong.utils.ProtectEyeModuleUtils;
import com.jallanex.bantong.utils.SharedPrefsUtil;
import com.jallanex.bantong.view.AutoViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainFragment extends BaseFragment {
    public static final String TAG = MainFragment.class.getSimpleName();

    /**
     * Message code sent by shouldShowView and handled by ViewHandler, which calls showView.
     */
    public static final int HANDLER_SHOW_VIEW = 0x02;
    private ImageView ivHomepage, ivSetting, ivPreview;
    private List<Fragment> fragmentList;
    private PreviewFragment mPreviewFragment;
    private AutoViewPager vp;
    private View viewBg;
    private LinearLayout llSelectPoint;
    /**
     * Receives the settings-button tap; it may stay null, and the click handler checks for that
     * before calling it.
     */
    private DrawerLayoutListener listener;

    /**
     * Created in onCreateView, so shouldShowView does nothing if it is called before the view
     * exists.
     */
    private ViewHandler viewHandler;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs before onCreateView, so initView can hand it viewBg and
        // put it in the pager list.
        mPreviewFragment = new PreviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // Must exist before initView runs, because initView ends with shouldShowView, which sends
        // its message only when this handler is non-null.
        viewHandler = new ViewHandler(getActivity());
        initView(view);
        return view;
    }

    public void setListener(DrawerLayoutListener drawerLayoutListener) {
        this.listener = drawerLayoutListener;
    }

    public DrawerLayoutListener getListener() {
        return listener;
    }

    private void initView(View view) {
        vp = view.findViewById(R.id.vp);
        // With swiping off, the page changes only through the icon taps or setCurrentItem calls.
        vp.setCanMove(false);
        llSelectPoint = view.findViewById(R.id.ll_select_point);
        ivSetting = view.findViewById(R.id.iv_setting);
        viewBg = view.findViewById(R.id.translate);
        // The preview fragment and the pager both receive the same overlay view.
        if (mPreviewFragment != null) {
            mPreviewFragment.setViewBg(viewBg);
        }
        ivHomepage = view.findViewById(R.id.iv_homepage);
        ivPreview = view.findViewById(R.id.iv_preview);
        vp.setViewBg(viewBg);
        ivSetting.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                // Passes the overlay to the eye-protection utility before the settings menu is
                // opened.
                ProtectEyeModuleUtils.getInstance().touchWindow(mActivity, viewBg);
                if (listener != null) {
                    listener.openSettingMenu();
                }
            }
        });

        // Page indices: the homepage icon maps to index 1 and the preview icon to index 0, the
        // same mapping that refreshBottomPoint uses.
        ivHomepage.setOnClickListener(v -> vp.setCurrentItem(1));
        ivPreview.setOnClickListener(v -> vp.setCurrentItem(0));

        fragmentList = new ArrayList<>();
        fragmentList.add(mPreviewFragment);
        // The child fragment manager is used because the pages live inside this fragment.
        VPFragmentAdapter vpFragmentAdapter = new VPFragmentAdapter(getChildFragmentManager(), fragmentList);
        vp.setAdapter(vpFragmentAdapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                refreshBottomPoint(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Restores the start page saved in preferences. refreshBottomPoint is also called directly
        // because onPageSelected does not fire when the saved index equals the pager's current
        // one.
        int openView = SharedPrefsUtil.getOpenView(getContext());
        vp.setCurrentItem(openView);
        refreshBottomPoint(openView);
        // Applies the saved eye-protection mode to the overlay as soon as the view is built.
        ProtectEyeModuleUtils.getInstance().openWindowLight(getActivity(), viewBg, SharedPrefsUtil.getOpenEyeMode(getContext()));
        // The message is handled on this thread's looper after initView and onCreateView return,
        // so showView runs once the view is in place.
        shouldShowView();
    }


    /**
     * Returns early while the icon views are still null. Below API 23, it hides the whole
     * indicator row instead. Otherwise, index 1 selects the homepage icon, 0 selects the preview
     * icon, and any other index leaves both icons unchanged.
     */
    private void refreshBottomPoint(int position) {
        if (llSelectPoint == null || ivPreview == null || ivHomepage == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            llSelectPoint.setVisibility(View.GONE);
            return;
        }
        if (position == 1) {
            homepageItem();
        } else if (position == 0) {
            readItem();
        }
    }

    private void homepageItem() {
        ivHomepage.setImageResource(R.mipmap.select_icon);
        ivPreview.setImageResource(R.mipmap.not_select_icon);
    }

    private void readItem() {
        ivHomepage.setImageResource(R.mipmap.not_select_icon);
        ivPreview.setImageResource(R.mipmap.select_icon);
    }

    public void shouldShowView() {
        if (viewHandler != null) {
            viewHandler.sendEmptyMessage(HANDLER_SHOW_VIEW);
        }
    }

    /**
     * An inner class, so it can call showView. It holds the activity weakly, only as a guard:
     * messages are dropped once the activity has been collected.
     */
    public class ViewHandler extends Handler {
        private WeakReference<Activity> weakReference;

        private ViewHandler(Activity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (weakReference.get() != null) {
                switch (msg.what) {
                    case HANDLER_SHOW_VIEW:
                        showView();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Turns swiping off again and reveals the indicator row only on API 23 and above, matching
     * refreshBottomPoint, which hides the row below that level.
     */
    private void showView() {
        vp.setCanMove(false);
        if (llSelectPoint == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        llSelectPoint.setVisibility(View.VISIBLE);
    }
}
