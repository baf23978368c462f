/*
 * Stand-in for the BGAQRCode-Android library (cn.bingoogolapple.qrcode.core.ScanBoxView), written
 * for this project because no Maven registry serves it. It is the overlay QRCodeView draws over the
 * camera preview: a plain rectangular frame in the middle with the tip text below it, plus the
 * "decode only the scan box area" switch. It has only the members the app and QRCodeView call.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

public class ScanBoxView extends View {

    private static final String DEFAULT_TIP = "将二维码放入框内，即可自动扫描";

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String tipText = DEFAULT_TIP;
    private volatile boolean onlyDecodeScanBoxArea;

    public ScanBoxView(Context context) {
        super(context);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setColor(Color.WHITE);
        boxPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics()));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public String getTipText() {
        return tipText;
    }

    public void setTipText(String tipText) {
        this.tipText = tipText == null ? "" : tipText;
        postInvalidate();
    }

    public void setOnlyDecodeScanBoxArea(boolean onlyDecodeScanBoxArea) {
        this.onlyDecodeScanBoxArea = onlyDecodeScanBoxArea;
    }

    public boolean getIsOnlyDecodeScanBoxArea() {
        return onlyDecodeScanBoxArea;
    }

    /** The scan box in this view's coordinates: a centred square, 60% of the shorter side (empty before layout). */
    public Rect getScanBoxRect() {
        int width = getWidth();
        int height = getHeight();
        int side = Math.min(width, height) * 3 / 5;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect box = getScanBoxRect();
        if (box.isEmpty()) {
            return;
        }
        canvas.drawRect(box, boxPaint);
        float lineHeight = textPaint.getFontSpacing();
        float y = box.bottom + lineHeight * 1.5f;
        for (String line : tipText.split("\n")) {
            canvas.drawText(line, box.centerX(), y, textPaint);
            y += lineHeight;
        }
    }
}
