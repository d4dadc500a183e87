/*
 * Picasso transformation that clips a loaded bitmap to the shape of a drawable mask. transform
 * draws the mask, stretched to the source size, onto a new ARGB_8888 bitmap and then paints the
 * source over it with SRC_IN. key gives Picasso a cache key tied to the mask resource.
 */
package com.nortazo.wowvideoapp.transforms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.picasso.Transformation;

public final class MaskTransformation implements Transformation {
    @NonNull
    private final Context context;
    @NonNull
    private final Paint maskPaint;
    @DrawableRes
    private final int maskResId;

    public MaskTransformation(@NonNull Context context, @DrawableRes int maskResId) {
        this.context = context;
        this.maskResId = maskResId;
        // Created once and reused. SRC_IN keeps each source pixel scaled by the mask's alpha at
        // that spot, so mask alpha 255 shows the pixel, 128 shows it at half opacity and 0 leaves
        // it transparent.
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }


    @NonNull
    @Override
    public Bitmap transform(@Nullable Bitmap source) {
        if (source == null) {
            return Bitmap.createBitmap(0, 0, Bitmap.Config.ARGB_8888);
        }

        int w = source.getWidth();
        int h = source.getHeight();

        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // Loaded on each call. If it is null nothing is drawn, the canvas stays fully transparent,
        // and SRC_IN then yields an all-transparent result.
        Drawable maskDrawable = context.getDrawable(maskResId);
        Canvas canvas = new Canvas(newBitmap);

        if (maskDrawable != null) maskDrawable.setBounds(new Rect(0, 0, w, h));
        if (maskDrawable != null) maskDrawable.draw(canvas);
        canvas.drawBitmap(source, 0, 0, maskPaint);

        // Because a new bitmap is returned, the source is recycled here and must not be used by
        // the caller afterwards.
        source.recycle();

        return newBitmap;
    }

    @NonNull
    @Override
    public String key() {
        // Includes the mask's entry name, so the same image under different masks gets separate
        // cache entries.
        return "MaskTransformation(maskId=" + context.getResources().getResourceEntryName(maskResId) + ")";
    }

}
