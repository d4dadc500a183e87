/*
 * Draws a circular download indicator: a white disc, a grey pie slice sized by progress, and a
 * save icon over the whole padded area. setProgress only stores the value, so a redraw needs an
 * invalidate from elsewhere. All geometry is recomputed in onDraw from the current size and
 * padding.
 */
package com.nortazo.wowvideoapp.views.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.nortazo.wowvideoapp.R;
import com.nortazo.wowvideoapp.scaling.ViewUtils;

public class DownloadProgressCircleView extends View {

    private final Paint backgroundPaint = new Paint();
    private final Paint progressPaint = new Paint();

    /**
     * Pixel gap between the padded edge and the disc: 10 times the value from
     * ViewUtils.getScreenDensity, rounded.
     */
    private final int inset;
    private final Drawable saveIcon;
    /**
     * Reused on every draw, so onDraw allocates nothing for the bounds.
     */
    private final RectF arcBounds;
    /**
     * Fraction of a full turn; 0.25 draws a quarter slice and 1 draws a full circle.
     */
    private float progress;

    public DownloadProgressCircleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.setBackgroundColor(this.getResources().getColor(R.color.colorTransparent, null));
        this.saveIcon = ContextCompat.getDrawable(context, R.drawable.button_save_time);

        backgroundPaint.setColor(Color.WHITE);
        progressPaint.setColor(Color.rgb(128, 128, 128));
        progressPaint.setAntiAlias(true);

        this.inset = Math.round((ViewUtils.getScreenDensity(context) * 10.0f));
        this.progress = 0.0f;
        this.arcBounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    }

    public void setProgress(float progress) {
        // No invalidate here, so the new value shows only on the next draw.
        this.progress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        arcBounds.left = inset + paddingLeft;
        arcBounds.top = inset + paddingTop;
        arcBounds.right = getWidth() - inset - paddingRight;
        arcBounds.bottom = getHeight() - inset - paddingBottom;
        // The radius is half the smaller side, so in a non-square view the disc fits inside the
        // bounds while the arc below fills the oval.
        canvas.drawCircle(arcBounds.centerX(), arcBounds.centerY(), Math.min(arcBounds.width(), arcBounds.height()) / 2.0f, backgroundPaint);
        // Pie slice starting at 12 o'clock, growing clockwise with the progress
        float sweepAngle = 360.0f * progress;
        // useCenter true draws a filled wedge to the center. Example: progress 0.5 gives a
        // 180-degree sweep, the right half.
        canvas.drawArc(arcBounds, -90.0f, sweepAngle, true, progressPaint);
        // The icon bounds use only the padding, not the inset, so the icon covers both the disc
        // and the slice.
        saveIcon.setBounds(paddingLeft, paddingTop, getWidth() - paddingRight, getHeight() - paddingBottom);
        saveIcon.draw(canvas);
    }
}
