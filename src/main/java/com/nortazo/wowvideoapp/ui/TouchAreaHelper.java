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
    private static final void applyTouchArea(View view, int percent, int percent2, View view2) {
        Rect rect = new Rect();
        view.getHitRect(rect);
        int dx = MathKt.roundToInt(rect.width() * (percent / 100.0f));
        float f = percent2 / 100.0f;
        int dy = MathKt.roundToInt(rect.height() * f);
        rect.bottom += dy;
        rect.top -= dy;
        rect.left -= dx;
        rect.right += dx;
        // A parent holds one TouchDelegate, so a later call for another child of the same parent
        // replaces this one.
        view2.setTouchDelegate(new TouchDelegate(rect, view));
    }

    private static final void prepareForFadeIn(View view) {
        view.setAlpha(0.0f);
        // 0 is View.VISIBLE. Alpha is set first so the view does not flash at full opacity.
        view.setVisibility(0);
    }

    private static final void finishFadeOut(View view) {
        // 4 is View.INVISIBLE. Alpha is restored afterwards so the view is fully opaque the next
        // time it is made visible.
        view.setVisibility(4);
        view.setAlpha(1.0f);
    }

    public final void expandTouchArea(View view, int xPercent, int yPercent) {
        ViewParent parent = view.getParent();
        View view2 = (parent instanceof View ? (View) parent : null);
        if (view2 != null) {
            // The call is posted so the hit rect is read after layout. Nothing happens if the
            // parent is not a View.
            view2.post(() -> applyTouchArea(view, xPercent, yPercent, view2));
        }
    }

    public final ViewPropertyAnimator fadeIn(View view, float toAlpha) {
        ViewPropertyAnimator duration = view.animate().alpha(toAlpha)
                .setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .withStartAction(() -> prepareForFadeIn(view));
        return duration;
    }

    public final ViewPropertyAnimator fadeOut(View view) {
        ViewPropertyAnimator duration = view.animate().alpha(0.0f)
                .setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .withEndAction(() -> finishFadeOut(view));
        return duration;
    }
}
