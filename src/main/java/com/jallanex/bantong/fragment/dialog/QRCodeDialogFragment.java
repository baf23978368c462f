/*
 * Builds a dialog that shows either a book-search layout or a layout holding a QR code of a
 * caller-supplied string, with the centres of the code's three corner markers coloured. show picks
 * the mode from the tag and stores the content. onCreateDialog then inflates the layout, makes or
 * reuses a cached bitmap through initReadRecordQRCode and generateBitmap, and wires the exit text
 * to dismiss. The isShowed flag is set when the dialog is built and cleared in onPause; it blocks
 * a second show and turns dismiss into a no-op when nothing is showing.
 */
package com.jallanex.bantong.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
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
import com.google.zxing.qrcode.encoder.QRCode;
import com.jallanex.bantong.R;
import com.jallanex.bantong.utils.ScreenUtil;

import java.util.HashMap;
import java.util.Map;

public class QRCodeDialogFragment extends DialogFragment {
    private static final String TAG = "QRCodeDialogFragment";
    private static final int MODE_READ_RECORD = 0;
    private static final int MODE_BOOK_SEARCH = 1;
    private static final int MODE_SHOW_ACTIVATION_CODE = 2;
    private static final double DEFAULT_SCALE = 0.8;

    /**
     * Starts in the activation-code mode. show only ever switches it to book search and nothing
     * switches it back, so the choice sticks for this instance.
     */
    private int mode = MODE_SHOW_ACTIVATION_CODE;
    private double scale = DEFAULT_SCALE;
    private ImageView ivQrCode;
    private ImageView ivDialogBg;
    private TextView tvExit;
    /**
     * Cached bitmap, with mContent holding the text it was last made for; initReadRecordQRCode
     * compares the two to skip regeneration.
     */
    private Bitmap mReadRecordQRCodeBitmap;
    private String mContent;
    private String content;
    private boolean isShowed;

    /**
     * Content is stored after show returns. The fragment commit made by show runs later, so
     * onCreateDialog normally reads this value.
     */
    public void show(FragmentManager manager, String tag, String content) {
        show(manager, tag);
        this.content = content;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // tag must not be null. Only this exact tag selects the book-search layout, which has no
        // QR image.
        if (tag.equals("BookSearchDialogFragment")) {
            mode = MODE_BOOK_SEARCH;
        }
        // Once onCreateDialog has set isShowed, further show calls do nothing until onPause clears
        // it.
        if (isShowed) return;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        // Skips dismissing when no dialog has been built, or after onPause has already dismissed
        // it.
        if (isShowed) {
            super.dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background lets only the inflated layout's own background show
        // around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        View view;
        switch (mode) {
            case MODE_BOOK_SEARCH:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_book_search, null);
                scale = 0.6;
                break;
            case MODE_SHOW_ACTIVATION_CODE:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_show_activation_code, null);
                scale = 0.6;
                // initChildView must run first so that ivQrCode exists. Right after inflation the
                // view has no size yet, so generateBitmap receives 0 and falls back to the 400 dp
                // size.
                initChildView(view);
                initReadRecordQRCode(content);
                ivQrCode.setImageBitmap(mReadRecordQRCodeBitmap);
                break;
            case MODE_READ_RECORD:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_read_record, null);
                initChildView(view);
                initReadRecordQRCode(content);
                ivQrCode.setImageBitmap(mReadRecordQRCodeBitmap);
                break;
            default:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_read_record, null);
                initChildView(view);
                initReadRecordQRCode(content);
                ivQrCode.setImageBitmap(mReadRecordQRCodeBitmap);
                break;
        }

        builder.setView(view);

        // Marks the dialog as built, so show ignores repeat calls and dismiss, including the exit
        // handler below, actually closes it.
        isShowed = true;
        // Every inflated layout, including the book-search one, must contain this view, or
        // setOnClickListener fails.
        tvExit = view.findViewById(R.id.tv_free_book_bottom);
        tvExit.setOnClickListener((v) -> {
            dismiss();
        });
        return builder.create();
    }

    private void initChildView(View view) {
        ivQrCode = view.findViewById(R.id.iv_readRecord_qrCode);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Uses the shorter screen side so the dialog fits in either orientation; on a
            // 1080x1920 screen the width becomes 864 px.
            int width = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (width * 0.8f);
            params.dimAmount = 0.7f;
            dialog.getWindow().setAttributes(params);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared only after dismiss, so that call still passes the isShowed check.
        dismiss();
        isShowed = false;
    }

    private void initReadRecordQRCode(String content) {
        // A null content still yields a QR code, made from a fixed placeholder text.
        if (content == null) {
            content = "invalid url";
        }
        // On the first call mContent is seeded with the same text, so the comparison below only
        // sees a change on later calls.
        if (mContent == null)
            mContent = content;
        // Regenerates only when there is no cached bitmap or the text differs from the last one;
        // otherwise the earlier bitmap is reused.
        if (mReadRecordQRCodeBitmap == null || !mContent.equals(content)) {
            if (ivQrCode == null)
                mReadRecordQRCodeBitmap = generateBitmap(content, ScreenUtil.dip2px(getActivity(), 400), ScreenUtil.dip2px(getActivity(), 400));
            else
                mReadRecordQRCodeBitmap = generateBitmap(content, ivQrCode.getWidth(), ivQrCode.getHeight());
        }
        mContent = content;
    }

    /**
     * 生成二维码图片，三个定位块中的两个标为红色，一个标为蓝色
     */
    private Bitmap generateBitmap(String content, int QR_WIDTH, int QR_HEIGHT) {

        // Zero sizes fall back to a 400 dp width and a square height.
        if (QR_WIDTH == 0)
            QR_WIDTH = ScreenUtil.dip2px(getActivity(), 400);
        if (QR_HEIGHT == 0)
            QR_HEIGHT = QR_WIDTH;
        // Widths above 800 px are halved along with the height, so 1200x1200 becomes 600x600.
        if (QR_WIDTH > 800) {
            QR_WIDTH /= 2;
            QR_HEIGHT /= 2;
        }
        Log.e(TAG, "generateBitmap: " + QR_WIDTH + "\t" + QR_HEIGHT);
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        // 用于设置QR二维码参数
        Map<EncodeHintType, Object> qrParam = new HashMap<EncodeHintType, Object>();
        // 设置编码方式
        qrParam.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            // Encodes once on its own just to learn the module count. QRCodeWriter also defaults
            // to level L, so both encodings agree on it.
            QRCode qrCode = Encoder.encode(content, ErrorCorrectionLevel.L, qrParam);
            // Adds the writer's default four-module quiet zone on each side, so a 21-module code
            // gives 29.
            int width = qrCode.getMatrix().getWidth() + 8;
            BitMatrix bitMatrix = qrCodeWriter.encode(content,
                    BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, qrParam);
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
            int[] rec = bitMatrix.getEnclosingRectangle();
            // Pixels per module, rounded down: 600 px over 29 gives 20.
            int blockSizeviewMode = QR_WIDTH / width;
            // Left edge of the dark area, also used as the top edge, so the code is treated as
            // having equal left and top margins.
            int offset = rec[0];

            for (int y = 0; y < QR_HEIGHT; y++) {
                for (int x = 0; x < QR_WIDTH; x++) {
                    if (bitMatrix.get(x, y)) {
                        // With 20 px modules, blockOffset is 40 and blockSize is 100. That spans
                        // the 3x3 centre of a corner marker, from offset+40 to offset+100.
                        int blockOffset = blockSizeviewMode * 2;
                        int blockSize = blockSizeviewMode * 5;
                        // Top-left marker centre is red. The next test mirrors the same range from
                        // the right edge for the top-right marker, also red.
                        if (x >= offset + blockOffset && x <= offset + blockSize && y >= offset + blockOffset && y <= offset + blockSize) {
                            pixels[y * QR_WIDTH + x] = 0xffff0000;
                        } else if (x >= QR_WIDTH - blockSize - offset && x <= QR_WIDTH - blockOffset - offset && y >= offset + blockOffset && y <= offset + blockSize) {
                            pixels[y * QR_WIDTH + x] = 0xffff0000;
                        } else if (x >= offset + blockOffset && x <= offset + blockSize && y >= QR_WIDTH - blockSize - offset && y <= QR_WIDTH - blockOffset - offset) {
                            // Bottom-left marker centre, mirrored from the bottom edge, is blue;
                            // all other dark pixels are black.
                            pixels[y * QR_WIDTH + x] = 0xff0084e8;
                        } else {
                            pixels[y * QR_WIDTH + x] = 0xff000000;
                        }
                    } else {
                        // Light modules and the margin get a fully transparent white value.
                        pixels[y * QR_WIDTH + x] = 0x00ffffff;
                    }
                }
            }
            // Builds the bitmap row by row from the pixel array, with QR_WIDTH as the stride.
            Bitmap bitmap = Bitmap.createBitmap(pixels, 0, QR_WIDTH,
                    QR_WIDTH, QR_HEIGHT, Bitmap.Config.RGB_565);

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only when encoding fails. The caller then sets a null image, which leaves the
        // view empty.
        return null;
    }
}
