/*
 * ViewPager that decides on each touch whether paging is allowed. A press that starts in the
 * middle band of the width turns off paging on MainActivity.viewPager, and any other event turns
 * it back on. Events reach ViewPager's own handling only while both enabled and masterEnabled are
 * true.
 */
package com.example.jcrocker.myapplication;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    private boolean enabled;
    /**
     * Only setMasterPagingEnabled changes this. Touch handling never resets it, so it keeps paging
     * off whatever the touch position.
     */
    private boolean masterEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.enabled = true;
        this.masterEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        int sw = getWidth();
        int absX = (int) event.getRawX();
        // For a width of 1000, negotiationWidth is 300, and a press at raw x 301 to 699 counts as
        // the middle. getRawX is measured from the screen's left edge, not the view's.
        int negotiationWidth = (int) Math.round(sw * 0.30); // 30% of the view width
        int leftEdge = negotiationWidth;
        int rightEdge = sw - negotiationWidth;

        if (absX>leftEdge && absX < rightEdge && event.getAction() == MotionEvent.ACTION_DOWN)
        { // touch started in the middle area: disable paging
            MainActivity.viewPager.setPagingEnabled(false);
        } else{
            MainActivity.viewPager.setPagingEnabled(true);
        }

        if (this.enabled && this.masterEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int sw = getWidth();
        int absX = (int) event.getRawX();
        int negotiationWidth = (int) Math.round(sw * 0.30); // 30% of the view width
        int leftEdge = negotiationWidth;
        int rightEdge = sw - negotiationWidth;

        if (absX>leftEdge && absX < rightEdge && event.getAction() == MotionEvent.ACTION_DOWN)
        { // touch started in the middle area: disable paging
            MainActivity.viewPager.setPagingEnabled(false);
        } else{
            MainActivity.viewPager.setPagingEnabled(true);
        }

        if (this.enabled && this.masterEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMasterPagingEnabled(boolean enabled) {
        this.masterEnabled = enabled;
    }
}
