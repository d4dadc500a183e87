/*
 * A loading overlay whose rotating child spins only while the view is visible. Every setVisibility
 * call first cancels pending delayed visibility changes, then starts or stops the spinner.
 * setVisibilityDelayed posts such a change on a main-thread handler, and the static default helper
 * can substitute a delay read lazily from resources through LoadingDelayProvider. The animating
 * flag keeps repeated VISIBLE calls from restarting the rotation.
 */
package com.nortazo.wowvideoapp.views.other;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.nortazo.wowvideoapp.binding.LoadingViewBinding;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class SteveMaggieLoadingView extends ConstraintLayout {
    private LoadingViewBinding binding;
    /**
     * Bound to the main looper, so delayed visibility changes run on the UI thread whichever
     * thread posts them.
     */
    private final Handler handler;
    private final Lazy delayMillisLazy;
    private boolean animating;
    private float alpha;
    public Map<Integer, View> viewCache;

    private long getDelayedVisibilityDelayMillis() {
        // The first call reads the resource through LoadingDelayProvider, and later calls reuse
        // the cached value.
        return (((Number)this.delayMillisLazy.getValue()).longValue());
    }

    public SteveMaggieLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SteveMaggieLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        binding = LoadingViewBinding.inflate(LayoutInflater.from(getContext()), this);
        this.handler = new Handler(Looper.getMainLooper());
        this.delayMillisLazy = LazyKt.lazy(new LoadingDelayProvider(this));
        this.alpha = 1.0F;
        // With clipping off, the spinning child can draw past this layout's bounds and padding
        // while it rotates.
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.viewCache = new LinkedHashMap<>();
    }

    // Falls back to the configured default delay when bit 2 of the mask is set
    public static void setVisibilityDelayedDefault(SteveMaggieLoadingView view, int visibility, long delayMillis, int mask, Object marker) {
        // Example: mask 2 with delayMillis 0 uses the resource delay, while mask 0 keeps the
        // passed delay.
        if ((mask & 2) != 0) {
            delayMillis = view.getDelayedVisibilityDelayMillis();
        }

        view.setVisibilityDelayed(visibility, delayMillis);
    }

    private static final void applyVisibility(SteveMaggieLoadingView loadingView, int value) {
        loadingView.setVisibility(value);
    }

    private final void startSpinner() {
        // This guard stops a repeated VISIBLE from restarting the rotation at zero.
        if (!this.animating) {
            this.resetRotation();
            this.startRotation();
            this.animating = true;
        }
    }

    private final void stopSpinner() {
        // Clears the animation and the flag whether or not the spinner was running.
        this.stopRotation();
        this.animating = false;
    }

    private final void resetRotation() {
        this.getBinding().rotatingView.setRotation(0.0F);
    }

    private final void startRotation() {
        // Pivot relative-to-self at 0.5f, so the view spins around its own center once per 3.2 s.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(3200L);
        // It runs until stopRotation clears it.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        this.getBinding().rotatingView.startAnimation(anim);
    }

    private final void stopRotation() {
        this.getBinding().rotatingView.clearAnimation();
    }

    public final void cancelPendingVisibility() {
        // A null token removes every callback and message on this handler, so all pending delayed
        // changes are dropped.
        this.handler.removeCallbacksAndMessages(null);
    }

    public final void setVisibilityDelayed(final int value, long delayMillis) {
        // The requested value is captured so the runnable applies exactly that visibility later.
        Runnable runnable =  () -> applyVisibility(SteveMaggieLoadingView.this, value);

        // Posts are not merged. A second call queues another change, but whichever runs first
        // cancels the rest through setVisibility.
        this.handler.postDelayed(runnable, delayMillis);
    }

    public final LoadingViewBinding getBinding() {
        return binding;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Starts the spinner for a view that is visible straight from inflation, since
        // setVisibility is not called for that initial state.
        if (this.getVisibility() == View.VISIBLE) {
            this.startSpinner();
        }

    }

    @Override
    public void setVisibility(int value) {
        // Cancelling first means an explicit change overrides any queued delayed one, including
        // other changes queued alongside the one now running.
        this.cancelPendingVisibility();
        super.setVisibility(value);
        if (value == View.VISIBLE) {
            this.startSpinner();
        } else {
            this.stopSpinner();
        }

    }
}
