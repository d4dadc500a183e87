/*
 * A ViewPager whose user paging can be switched off. While swipeEnabled is false, key events,
 * touch interception and touch handling all return false without reaching ViewPager, so users
 * cannot change pages.
 */
package com.nortazo.wowvideoapp.views.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class OptionalSwipeViewPager extends ViewPager {
    /**
     * Starts as true, so the pager acts as a plain ViewPager until disabled.
     */
    private boolean swipeEnabled = true;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public OptionalSwipeViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public final void setSwipeEnabled(boolean value) {
        swipeEnabled = value;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // The short-circuit && skips the parent call entirely while disabled.
        return swipeEnabled && super.executeKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
