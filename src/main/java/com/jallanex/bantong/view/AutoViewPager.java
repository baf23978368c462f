/*
 * Extends ViewPager so that each touch-down is first reported to ProtectEyeModuleUtils along with
 * the view given to setViewBg. Swiping stays disabled until setCanMove(true) is called.
 */
package com.jallanex.bantong.view;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jallanex.bantong.utils.ProtectEyeModuleUtils;

public class AutoViewPager extends ViewPager {

    private View viewBg;
    private boolean canMove;

    private Context context;

    public AutoViewPager(@NonNull Context context) {
        this(context, null);
    }

    public AutoViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    public void setViewBg(View v){
        this.viewBg = v;
    }

    public void setCanMove(boolean canmove){
        canMove = canmove;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            // Casts the stored context to Activity, so the pager must be built with an Activity
            // context or this throws ClassCastException; viewBg is null if setViewBg was never
            // called.
            ProtectEyeModuleUtils.getInstance().touchWindow((Activity)context,viewBg);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // canMove defaults to false; returning false here drops the gesture, so pages cannot be
        // dragged.
        if(canMove){
            return super.onTouchEvent(ev);
        }else{
            return false;
        }
    }

}
