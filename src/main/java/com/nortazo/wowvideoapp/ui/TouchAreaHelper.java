package com.nortazo.wowvideoapp.ui;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;

import kotlin.math.MathKt;

/**
 * A stateless singleton.
 */
public final class TouchAreaHelper {
    public static final TouchAreaHelper instance = new TouchAreaHelper();

    private TouchAreaHelper() {
    }

    // Grows the view's hit rect by the given percentages and lets the parent delegate touches to it
    private static final void applyTouchArea(View view, int xPercent, int yPercent, View parentView) {
        Rect rect = new Rect();
        view.getHitRect(rect);
        int dx = MathKt.roundToInt(rect.width() * (xPercent / 100.0f));
        int dy = MathKt.roundToInt(rect.height() * (yPercent / 100.0f));
        rect.bottom += dy;
        rect.top -= dy;
        rect.left -= dx;
        rect.right += dx;
        // A parent holds one TouchDelegate, so a later call for another child of the same parent
        // replaces this one.
        parentView.setTouchDelegate(new TouchDelegate(rect, view));
    }

    private static final void prepareForFadeIn(View view) {
        view.setAlpha(0.0f);
        // Alpha is set first so the view does not flash at full opacity.
        view.setVisibility(View.VISIBLE);
    }

    private static final void finishFadeOut(View view) {
        // Alpha is restored afterwards so the view is fully opaque the next time it is made
        // visible.
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1.0f);
    }

    public final void expandTouchArea(View view, int xPercent, int yPercent) {
        ViewParent parent = view.getParent();
        View parentView = (parent instanceof View ? (View) parent : null);
        if (parentView != null) {
            // The call is posted so the hit rect is read after layout. Nothing happens if the
            // parent is not a View.
            parentView.post(() -> applyTouchArea(view, xPercent, yPercent, parentView));
        }
    }

    public final ViewPropertyAnimator fadeIn(View view, float toAlpha) {
        return view.animate().alpha(toAlpha)
                .setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .withStartAction(() -> prepareForFadeIn(view));
    }

    public final ViewPropertyAnimator fadeOut(View view) {
        return view.animate().alpha(0.0f)
                .setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .withEndAction(() -> finishFadeOut(view));
    }
}
