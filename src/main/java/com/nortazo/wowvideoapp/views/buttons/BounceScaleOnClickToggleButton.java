/*
 * An image button with an on/off state that flips on each click, shows that state through a
 * foreground overlay or through alpha, and reports the new state to an optional callback. The
 * constructor installs its own click listener. A click runs handleClick, which calls setOn and
 * then the callback, and setOn reapplies the look through applyState. The field starts as on, but
 * no look is applied until setOn first runs.
 */
package com.nortazo.wowvideoapp.views.buttons;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.nortazo.wowvideoapp.R;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BounceScaleOnClickToggleButton extends BounceScaleOnClickImageButton {

    /**
     * These two alpha values are used only below API 23: 0.4 for off, 1 for on.
     */
    private final float offAlpha = 0.4f;
    private final float onAlpha = 1f;
    /**
     * Set as the foreground in the off state on API 23 and above.
     */
    private final int overlayRes = R.drawable.cross_red;
    private boolean on = true;
    private Function1<? super Boolean, Unit> onStateToggled;
    public Map<Integer, View> viewCache2 = new LinkedHashMap<>();

    public BounceScaleOnClickToggleButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        // Calling setOnClickListener again replaces this listener and stops the toggling.
        setOnClickListener((view) -> handleClick(BounceScaleOnClickToggleButton.this, view));
    }

    public BounceScaleOnClickToggleButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    private static final void handleClick(BounceScaleOnClickToggleButton toggleButton, View view) {
        // The state is flipped before the listener runs, so the listener gets the new value; for
        // example, on true becomes false and invoke(false) is called.
        toggleButton.setOn(!toggleButton.on);
        // Listener
        Function1<? super Boolean, Unit> listener = toggleButton.getOnStateToggled();

        if (listener != null) {
            listener.invoke(toggleButton.on);
        }

    }

    // From API 23 the off state is shown with an overlay drawable, before that with reduced alpha
    private final void applyState(boolean on) {
        float alpha;

        if (on) {
            // On API 23+ this returns early, so alpha is left untouched and only the overlay is
            // removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setForeground(null);
                return;
            }

            alpha = onAlpha;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setForeground(getResources().getDrawable(overlayRes, null));
                return;
            }

            alpha = offAlpha;
        }

        setAlpha(alpha);
    }

    public final boolean getOn() {
        return on;
    }

    /**
     * Reapplies the look even when the value is unchanged, and never calls the listener; only
     * clicks do.
     */
    public final void setOn(boolean value) {
        on = value;
        applyState(on);
    }

    public final Function1<Boolean, Unit> getOnStateToggled() {
        return (Function1<Boolean, Unit>) onStateToggled;
    }

    public final void setOnStateToggled(Function1<? super Boolean, Unit> value) {
        onStateToggled = value;
    }
}
