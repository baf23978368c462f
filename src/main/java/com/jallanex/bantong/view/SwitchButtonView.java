/*
 * Two-state switch view: mOpened holds the state, a click toggles it, and onDraw paints a green
 * track with the knob at the right when on, or a grey track with the knob at the left when off.
 */
package com.jallanex.bantong.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round knob; a click flips it before the click
 * listener runs.
 */
public class SwitchButtonView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private boolean mOpened;

    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so that a tap reaches performClick and toggles the state.
        setClickable(true);
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void setOpened(boolean opened) {
        mOpened = opened;
        // invalidate schedules a redraw, so a state set from code shows on screen too.
        invalidate();
    }

    @Override
    public boolean performClick() {
        // The state flips before super.performClick, so an OnClickListener already reads the new
        // value through isOpened.
        setOpened(!mOpened);
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the height gives both the round track ends and the knob centre: a 100 by 40 view
        // puts the knob at x 20 or 80 with radius 16.
        float radius = getHeight() / 2f;
        mTrack.set(0, 0, getWidth(), getHeight());
        mPaint.setColor(mOpened ? Color.rgb(0x4C, 0xAF, 0x50) : Color.rgb(0xBD, 0xBD, 0xBD));
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(mOpened ? getWidth() - radius : radius, radius, radius * 0.8f, mPaint);
    }
}
