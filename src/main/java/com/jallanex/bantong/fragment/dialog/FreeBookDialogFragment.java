/*
 * Shows a dialog with a title, a bottom caption and a QR code drawn from a string. The
 * three-argument show stores that string; onCreateDialog inflates dialog_free_book and, when the
 * string is non-empty, renders it through initReadRecordQRCode and generateBitmap, which caches
 * one bitmap per content. isShowed is set when the dialog is built and cleared in onPause, and it
 * gates both show and dismiss. The public setters have effect only after onCreateDialog has bound
 * the views.
 */
package com.jallanex.bantong.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.jallanex.bantong.R;
import com.jallanex.bantong.utils.ScreenUtil;

import java.util.HashMap;
import java.util.Map;

public class FreeBookDialogFragment extends DialogFragment {
    private static final String TAG = "FreeBookDialogFragment";
    /**
     * content is the value passed to show; mContent is the value the cached bitmap was last built
     * for.
     */
    private String content;
    /**
     * True from onCreateDialog until onPause; while it is true, further show calls are ignored.
     */
    private boolean isShowed;

    private Bitmap mReadRecordQRCodeBitmap;
    private ImageView ivQrCode;
    private TextView tvFreebookBottom, tvFreebookTitle;
    private String mContent;//要生成的二维码

    public void show(FragmentManager manager, String tag, String content) {
        show(manager, tag);
        // Assigned after super.show, which only commits a fragment transaction; the dialog is
        // built later, so onCreateDialog still sees this value.
        this.content = content;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (isShowed) return;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        // When no dialog has been built yet, dismiss does nothing.
        if (isShowed) {
            super.dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_free_book, null);
        initChildView(dialogView);

        if (!TextUtils.isEmpty(content)) {
            initReadRecordQRCode(content);
        }
        // ivQrCode is already bound here, so the bitmap is sized from its width, which is 0 before
        // layout and falls back to 400dp in generateBitmap; with empty content the image is
        // whatever bitmap was cached, or null.
        ivQrCode.setImageBitmap(mReadRecordQRCodeBitmap);

        builder.setView(dialogView);
        isShowed = true;
        return builder.create();
    }

    private void initChildView(View dialogView) {
        ivQrCode = dialogView.findViewById(R.id.iv_readRecord_qrCode);
        tvFreebookBottom = dialogView.findViewById(R.id.tv_free_book_bottom);
        tvFreebookTitle = dialogView.findViewById(R.id.tv_free_book_title);
    }

    public void setTvFreebookTitle(String title) {
        // These setters do nothing before the views are bound or when the text is empty, so the
        // layout's default text stays.
        if (tvFreebookTitle == null) return;
        if (TextUtils.isEmpty(title)) return;
        tvFreebookTitle.setText(title);
    }

    public void setTvFreebookBottom(String bottom) {
        if (tvFreebookBottom == null) return;
        if (TextUtils.isEmpty(bottom)) return;
        tvFreebookBottom.setText(bottom);
    }

    public void setIvQrCode(String qrCode) {
        if (ivQrCode == null) return;
        if (TextUtils.isEmpty(qrCode)) return;
        initReadRecordQRCode(qrCode);
        ivQrCode.setImageBitmap(mReadRecordQRCodeBitmap);
    }

    @Override
    public void onStart() {
        super.onStart();   //onStart 中也可以调用getDialog.setCanceledOnTouchOutside(false);
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            int width = (dm.widthPixels > dm.heightPixels) ? dm.heightPixels : dm.widthPixels;
            // The width is 80% of the shorter screen side: a 1080-pixel short side gives 864
            // pixels.
            lp.width = (int) ((float) width * 0.8f);
            lp.dimAmount = 0.7f;
            dialog.getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // dismiss runs while isShowed is still true, and the flag is cleared afterwards so the
        // next show is accepted.
        dismiss();
        isShowed = false;
    }

    /**
     * 初始化阅读记录二维码
     */
    private void initReadRecordQRCode(String qrCode) {
        if (qrCode == null) return;
        // Rebuilds only when nothing is cached or the content changed; mContent is null on the
        // first call, but the bitmap check short-circuits before equals is reached.
        if (mReadRecordQRCodeBitmap == null || !mContent.equals(qrCode)) {
            if (ivQrCode == null) {
                // Without a bound view, a 400dp square is used.
                mReadRecordQRCodeBitmap = generateBitmap(qrCode, ScreenUtil.dip2px(getActivity(), 400f), ScreenUtil.dip2px(getActivity(), 400f));
            } else {
                mReadRecordQRCodeBitmap = generateBitmap(qrCode, ivQrCode.getWidth(), ivQrCode.getHeight());
            }
        }
        // Recorded even when generateBitmap returned null; the null bitmap then forces a rebuild
        // on the next call.
        mContent = qrCode;
    }

    private Bitmap generateBitmap(String content, int width, int height) {
        // A zero width, as from a view not yet laid out, falls back to 400dp, and a zero height
        // then copies the width, so the code stays square.
        if (width == 0) {
            width = ScreenUtil.dip2px(getActivity(), 400f);
        }
        if (height == 0) {
            height = width;
        }
        Log.e(TAG, "generateBitmap: " + width + "\t" + height);
        QRCodeWriter writer = new QRCodeWriter();
        String text = content;
        Map<EncodeHintType, String> hm = new HashMap<EncodeHintType, String>();
        hm.put(EncodeHintType.CHARACTER_SET, "utf-8");

        try {
            // Encoded separately only to learn the symbol's module count at level L; size adds
            // four quiet-zone modules on each side, so a 21-module code gives 29.
            com.google.zxing.qrcode.encoder.QRCode qrCode = Encoder.encode(text, ErrorCorrectionLevel.L, hm);
            int margin = 4;
            int size = margin + margin + qrCode.getMatrix().getWidth();
            BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height, hm);
            int[] pixels = new int[width * height];
            int[] bound = matrix.getEnclosingRectangle();
            // xLeft is the left edge of the drawn code and is reused as the top offset; ratio
            // approximates pixels per module, for example width 1000 with size 29 gives 34.
            int xLeft = bound[0];
            // 按照二维码的算法,,逐个生成二维码的图片,
            // 两个for循环是图片横列扫描的结果
            int ratio = width / size;

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Set pixels within module offsets 2 to 5 of the top-left and top-right
                        // corners, the centers of those finder patterns, are drawn opaque red.
                        if (((x >= xLeft + ratio * 2 && x <= xLeft + 5 * ratio)
                                && (y >= xLeft + ratio * 2 && y <= xLeft + 5 * ratio))
                                || ((x >= width - xLeft - ratio * 5 && x <= width - xLeft - ratio * 2)
                                && (y >= xLeft + ratio * 2 && y <= xLeft + 5 * ratio))) {
                            pixels[y * width + x] = 0xffff0000;
                        } else if ((x >= xLeft + 2 * ratio && x <= xLeft + 5 * ratio)
                                && (y >= width - xLeft - 5 * ratio && y <= width - xLeft - 2 * ratio)) {
                            // The same band at the bottom-left corner, with its y range measured
                            // from width, is drawn 0xff0084e8.
                            pixels[y * width + x] = 0xff0084e8;
                        } else {
                            pixels[y * width + x] = 0xff000000;// 黑色
                        }
                    } else {
                        // RGB_565 has no alpha channel, so these pixels end up white.
                        pixels[y * width + x] = 0x00ffffff;// 白色
                    }
                }
            }
            // 生成二维码图片的格式
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);

        } catch (WriterException e) {
            // On an encoding failure the method returns null, and callers put that null bitmap
            // into the ImageView, leaving it empty.
            e.printStackTrace();
        }
        return null;
    }
}
