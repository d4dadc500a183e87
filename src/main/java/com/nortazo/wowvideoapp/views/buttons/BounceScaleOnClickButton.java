/*
 * A button that, when pressed while enabled, plays a half-second scale animation from 85% back to
 * full size with a bounce around its center. The touch is then handed to the normal button
 * handling, so clicks still fire. The animation holds its final frame until a visibility change
 * clears it.
 */
package com.nortazo.wowvideoapp.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatButton;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BounceScaleOnClickButton extends AppCompatButton {
    /**
     * Starting scale factor for both axes on press. 0.85 means the button starts at 85% of its
     * width and height and bounces up to 1.0.
     */
    private float pressedScale = 0.85f;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public BounceScaleOnClickButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public BounceScaleOnClickButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A null event counts as not a press. Only ACTION_DOWN starts the animation, so move and
        // up events never restart it.
        boolean isActionDown = event != null && event.getAction() == MotionEvent.ACTION_DOWN;
        // On press, shrink the button and let it bounce back to full size around its center
        if (isActionDown && isEnabled()) {
            // Relative to self, 0.5f places the pivot at half the width and half the height.
            ScaleAnimation scaleAnimation = new ScaleAnimation(pressedScale, 1.0f, pressedScale, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // Fill-after keeps the final 1.0 scale applied once the animation ends.
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setInterpolator(new BounceInterpolator());
            scaleAnimation.setDuration(500);
            startAnimation(scaleAnimation);
        }

        invalidate();

        // The parent handler runs for every event, so pressed state and click listeners behave as
        // on a plain button.
        return super.onTouchEvent(event);
    }

    @Override
    public void setVisibility(int visibility) {
        // Clearing first drops any running or held scale animation before the view is shown or
        // hidden.
        clearAnimation();
        super.setVisibility(visibility);
    }
}
