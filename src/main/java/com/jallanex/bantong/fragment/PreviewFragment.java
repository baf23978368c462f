/*
 * Camera-preview page for book recognition. It keeps a VTCameraPreview inside a background frame
 * image, sizing its margins as fractions of the frame whenever the frame's size changes. It
 * registers itself with the host activity as IMainActivityListener, then switches among no-book,
 * downloading and reading layouts as recognition results and UI updates arrive. Play/pause and
 * replay taps play a click sound and act 300 ms later through AudioDelayHandler. The play state
 * lives in ivPlayCtrl's tag: null, TAG_PLAY, TAG_RESUMED or TAG_PAUSED. The host activity is cast
 * to BRMainU3dActivity and BRBaseActivity, so it must be both.
 */
package com.jallanex.bantong.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallanex.bantong.R;
import com.jallanex.bantong.activity.BRBaseActivity;
import com.jallanex.bantong.activity.BRMainU3dActivity;
import com.jallanex.bantong.constant.SysAudioConstant;
import com.jallanex.bantong.fragment.dialog.FreeBookDialogFragment;
import com.jallanex.bantong.fragment.dialog.QRCodeDialogFragment;
import com.jallanex.bantong.listener.IMainActivityListener;
import com.jallanex.bantong.preview.VTCameraPreview;
import com.jallanex.bantong.utils.NetworkMonitor;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

public class PreviewFragment extends BaseFragment implements IMainActivityListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    public static final String TAG = PreviewFragment.class.getSimpleName();

    /**
     * These values are compared with == against the view tag, so the tag must always be set from
     * these same constants.
     */
    public static final Integer TAG_PLAY = 1;
    public static final Integer TAG_RESUMED = 2;
    public static final Integer TAG_PAUSED = 3;

    private LinearLayout llDownloadState, llReadState, llNoBookState, llBookInfo;
    private ProgressBar pbDownloadProgress;
    private TextView tvBookName, tvAuthor, tvPublisher, tvPlayCtrl;
    private ImageView ivCoverImage, ivPlayCtrl, ivRePlay;
    private NetworkMonitor networkMonitor;
    private AudioDelayHandler handler;
    private QRCodeDialogFragment mReadRecordFragment;
    private FreeBookDialogFragment mFreeBookDialogFragment;
    private VTBRBookDataModel mRecognizeData;
    private VTBRSDKManager mVTBRSDKManager;
    private VTCameraPreview svPreview;
    private ImageView ivBGImage;
    private View viewBg;
    /**
     * Frame size seen at the last layout. While the frame is still 0x0, it matches the initial
     * values and the layout is skipped.
     */
    private int lastBGImageWidth = 0;
    private int lastBGImageHeight = 0;

    public void setViewBg(View viewBg) {
        this.viewBg = viewBg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread in onCreate, so delayed click actions run there and exist
        // before any tap.
        handler = new AudioDelayHandler();
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_right, container, false);
        // 关闭硬件加速
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the activity exists: it takes the SDK manager from the host and registers
        // this fragment so the activity can call the notify methods.
        networkMonitor = new NetworkMonitor(mActivity);
        mVTBRSDKManager = ((BRMainU3dActivity) mActivity).getVTBRSDKManager();
        ((BRBaseActivity) mActivity).setActivityListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Layout callbacks are attached only while resumed; the direct call then positions the
        // preview for the current size at once.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        onGlobalLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // Only a new window size moves the preview; moving it lays out again and comes back here.
        if (lastBGImageWidth == ivBGImage.getWidth() && lastBGImageHeight == ivBGImage.getHeight()) {
            return;
        }
        // The size is stored before the margins change, so the relayout caused by setLayoutParams
        // finds an equal size and stops here.
        lastBGImageWidth = ivBGImage.getWidth();
        lastBGImageHeight = ivBGImage.getHeight();
        // Posted, so the new layout params are applied after the current layout pass instead of
        // during it.
        ivBGImage.post(new Runnable() {
            @Override
            public void run() {
                double leftPercent;
                double rightPercent;
                double topPercent;
                double bottomPercent;

                // The orientation picks which set of four fractions applies.
                boolean isLandscape = PreviewFragment.this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                if (isLandscape) {
                    leftPercent = 0.14882032667876588;
                    rightPercent = 0.09346642468239565;
                    topPercent = 0.23402163225172073;
                    bottomPercent = 0.1111111111111111;
                } else {
                    leftPercent = 0.1858695652173913;
                    rightPercent = 0.08804347826086957;
                    topPercent = 0.3061371841155235;
                    bottomPercent = 0.09963898916967509;
                }

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) svPreview.getLayoutParams();
                // Horizontal margins scale with frame width and vertical ones with frame height.
                // For example, in landscape with a frame 1000 px wide: left = 148.82 + 0.5, which
                // gives 149, and right = 93.47 + 0.5, which gives 93.
                params.leftMargin = (int) (leftPercent * ivBGImage.getWidth() + 0.5);  // +0.5是四舍五入
                params.rightMargin = (int) (rightPercent * ivBGImage.getWidth() + 0.5);
                params.topMargin = (int) (topPercent * ivBGImage.getHeight() + 0.5);
                params.bottomMargin = (int) (bottomPercent * ivBGImage.getHeight() + 0.5);

                svPreview.setLayoutParams(params);
                svPreview.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initView(View view) {
        mReadRecordFragment = new QRCodeDialogFragment();
        mFreeBookDialogFragment = new FreeBookDialogFragment();
        llNoBookState = view.findViewById(R.id.ll_no_book_state);
        llDownloadState = view.findViewById(R.id.ll_download_state);
        llReadState = view.findViewById(R.id.ll_read_state);
        llBookInfo = view.findViewById(R.id.ll_book_info);
        pbDownloadProgress = view.findViewById(R.id.pb_download_progress);
        tvBookName = view.findViewById(R.id.tv_bookName);
        tvAuthor = view.findViewById(R.id.tv_author);
        tvPublisher = view.findViewById(R.id.tv_publisher);
        ivCoverImage = view.findViewById(R.id.iv_cover_image);
        ivPlayCtrl = view.findViewById(R.id.iv_play_ctrl);
        ivRePlay = view.findViewById(R.id.iv_replay);
        tvPlayCtrl = view.findViewById(R.id.tv_play_ctrl);
        ivRePlay.setOnClickListener(this);
        ivPlayCtrl.setOnClickListener(this);
        svPreview = view.findViewById(R.id.sv_preview);
        ivBGImage = view.findViewById(R.id.bg_preview_window);
        // The preview surface reports its state through a callback taken from the host activity.
        svPreview.setSurfaceStateCallback(((BRMainU3dActivity) mActivity).getSurfaceStateCallback());
        // This must come after ivPlayCtrl and tvPlayCtrl are found, because showNoBookState also
        // resets the play control.
        showNoBookState();
    }

    /**
     * 识别回调函数, 用于响应识别返回的结果
     *
     * @param data 回调函数的返回参数
     */
    @Override
    public void notifyRecognizeResult(final VTBRBookDataModel data) {
        // Ignores null results, and any result that arrives before the view is built.
        if (data != null && llBookInfo != null) {
            llBookInfo.setVisibility(View.VISIBLE);
            // Text and cover are redrawn only when the book id changes. mRecognizeData is still
            // replaced every time, so replay uses the latest page.
            if (mRecognizeData == null || mRecognizeData.bookId != data.bookId) {
                String bookName = generateBookName(data.bookInfo.getBookName(), 10);
                tvBookName.setText(getString(R.string.book_name, bookName));
                tvPublisher.setText(getString(R.string.publisher, data.bookInfo.getPublisher()));
                tvAuthor.setText(getString(R.string.author, data.bookInfo.getAuthor()));
                // Rewrites the thumbnail URL to a larger cover, for example
                // ".../thumbnail/a_300x300.jpg" becomes ".../basebook/27/a.jpg". If that load
                // fails, onError falls back to the original thumbnail URL.
                String imageUrl = data.bookInfo.getThumbnailCoverImage().replace("/thumbnail/", "/basebook/27/").replace("_300x300", "");
                Picasso.get().load(imageUrl).into(ivCoverImage, new Callback() {

                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        Picasso.get().load(data.bookInfo.getThumbnailCoverImage()).into(ivCoverImage);
                    }
                });
            }
            mRecognizeData = data;
        }
    }

    /**
     * 更新UI回调函数, 用于UI控件更新
     *
     * @param value 更新UI的参数，如下载进度
     * @param which 下载步骤
     */
    @Override
    public void notifyUIChange(int value, int which) {
        // Only two codes act here. which -3 shows the download layout and sets the bar to value.
        // which -2 with value 3 resets the control, marks it TAG_PLAY and shows the reading
        // layout. All other combinations are ignored.
        switch (which) {
            case -3:
                showDownloadState();
                pbDownloadProgress.setProgress(value);
                break;
            case -2:
                if (value == 3) {
                    resetPlayCtrl();
                    ivPlayCtrl.setTag(TAG_PLAY);
                    showReadState();
                }
                break;
            default:
                break;
        }
    }

    /**
     * With limit 10, a 12-character name becomes its first 10 characters plus "...", while a name
     * of 10 or fewer characters is kept as is. A null name throws on length().
     */
    private String generateBookName(String bookName, int limit) {
        StringBuilder sb = new StringBuilder();
        if (bookName.length() > limit) {
            sb.append(bookName.substring(0, limit)).append("...");
        } else {
            sb.append(bookName);
        }
        return sb.toString();
    }

    @Override
    public void notifyResetPlayCtrl() {
        resetPlayCtrl();
    }

    /**
     * 设置下载状态布局
     */
    private void showDownloadState() {
        llDownloadState.setVisibility(View.VISIBLE);
        llReadState.setVisibility(View.GONE);
        llNoBookState.setVisibility(View.GONE);
    }

    /**
     * 设置阅读状态布局
     */
    private void showReadState() {
        llDownloadState.setVisibility(View.GONE);
        llReadState.setVisibility(View.VISIBLE);
        llNoBookState.setVisibility(View.GONE);
    }

    /**
     * 设置无书状态布局
     */
    private void showNoBookState() {
        llDownloadState.setVisibility(View.GONE);
        llReadState.setVisibility(View.GONE);
        llNoBookState.setVisibility(View.VISIBLE);
        llBookInfo.setVisibility(View.INVISIBLE);
        resetPlayCtrl();
    }

    @Override
    public void onClick(View v) {
        v.setEnabled(false);
        switch (v.getId()) {
            case R.id.iv_play_ctrl:
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
                // While book audio is playing, the pause is delayed 300 ms so the click sound is
                // heard first. Otherwise the tap resumes only when the tag is TAG_PAUSED; in any
                // other state it just plays the click sound.
                if (VTAudioCtrl.getInstance().isVoicePlaying()) {
                    // 书籍音频正在播放，延迟暂停
                    handler.sendEmptyMessageDelayed(HANDLER_AUDIO_PAUSE, 300);
                } else if (ivPlayCtrl.getTag() == TAG_PAUSED) {
                    actionResume();
                }
                break;
            case R.id.iv_replay:
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BTN_EF_CLICK);
                // Replay also waits 300 ms after the click sound.
                handler.sendEmptyMessageDelayed(HANDLER_AUDIO_DELAY, 300);
                break;
            default:
                break;
        }
        v.setEnabled(true);
    }

    public static final int HANDLER_AUDIO_DELAY = 0x01;
    public static final int HANDLER_AUDIO_PAUSE = 0x02;

    /**
     * An inner class, so its cases can call the fragment's private audio methods; it runs on the
     * main looper captured in onCreate.
     */
    public class AudioDelayHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_AUDIO_DELAY:
                    replayAudio();
                    break;
                case HANDLER_AUDIO_PAUSE:
                    actionPause();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Needs the SDK manager, at least one recognized page and an available network. It replays the
     * stored page's audio and returns the control to its reset state.
     */
    private void replayAudio() {
        if (mVTBRSDKManager != null && mRecognizeData != null) {
            if (networkMonitor.checkNetworkAvailable()) {
                // 重听，播放最后一次正确识别的书籍内容
                mVTBRSDKManager.playPageAudio(mRecognizeData.bookId, mRecognizeData.pageId, mRecognizeData.pageType);
                resetPlayCtrl();
            }
        }
    }

    private void actionPause() {
        // Pausing is allowed only from TAG_PLAY or TAG_RESUMED. After a reset the tag is null, so
        // a pause tap does nothing until notifyUIChange sets TAG_PLAY.
        if (ivPlayCtrl.getTag() != null && (ivPlayCtrl.getTag() == TAG_PLAY || ivPlayCtrl.getTag() == TAG_RESUMED)) {
            ivPlayCtrl.setTag(TAG_PAUSED);
            ivPlayCtrl.setImageResource(R.mipmap.ic_play);
            tvPlayCtrl.setText("播放");
            ((BRBaseActivity) (mActivity)).pauseAllAudio();
        }
    }

    private void actionResume() {
        // Resuming is allowed only from TAG_PAUSED and moves to TAG_RESUMED, so repeated taps
        // cannot resume twice.
        if (ivPlayCtrl.getTag() != null && ivPlayCtrl.getTag() == TAG_PAUSED) {
            ivPlayCtrl.setTag(TAG_RESUMED);
            ivPlayCtrl.setImageResource(R.mipmap.ic_pause);
            tvPlayCtrl.setText("暂停");
            ((BRBaseActivity) (mActivity)).resumeAllAudio();
        }
    }

    /**
     * Leaves the tag null, the state that neither actionPause nor actionResume accepts. It returns
     * early when called before the view has been built.
     */
    private void resetPlayCtrl() {
        if (ivPlayCtrl == null) {
            return;
        }
        ivPlayCtrl.setTag(null);
        ivPlayCtrl.setImageResource(R.mipmap.ic_pause);
        tvPlayCtrl.setText("暂停");
    }
}
