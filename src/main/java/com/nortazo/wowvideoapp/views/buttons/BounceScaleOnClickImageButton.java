/*
 * An image button that shrinks to 85% on touch down and bounces back to full size over 500 ms
 * around its center, while leaving click handling to the parent class. The animation starts on any
 * ACTION_DOWN, whatever the enabled state. Subclasses inherit this touch behaviour, and a
 * visibility change clears the animation first.
 */
package com.nortazo.wowvideoapp.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatImageButton;

import java.util.LinkedHashMap;
import java.util.Map;

public class BounceScaleOnClickImageButton extends AppCompatImageButton {
    /**
     * Starting scale for both axes; 0.85 starts the bounce at 85% of the size.
     */
    private float pressedScale = 0.85f;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public BounceScaleOnClickImageButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BounceScaleOnClickImageButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN starts the animation, and a null event counts as not a press.
        boolean isActionDown = event != null && event.getAction() == MotionEvent.ACTION_DOWN;
        // On press, shrink the button and let it bounce back to full size around its center
        if (isActionDown) {
            ScaleAnimation scaleAnimation = new ScaleAnimation(pressedScale, 1.0f, pressedScale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // Fill-after holds the final full-size frame after the 500 ms run.
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setInterpolator(new BounceInterpolator());
            scaleAnimation.setDuration(500);
            startAnimation(scaleAnimation);
        }

        invalidate();

        // Every event still reaches the parent class, so click listeners fire normally.
        return super.onTouchEvent(event);
    }

    @Override
    public void setVisibility(int visibility) {
        // Removes the held animation so it does not carry over across visibility changes.
        clearAnimation();
        super.setVisibility(visibility);
    }
}
