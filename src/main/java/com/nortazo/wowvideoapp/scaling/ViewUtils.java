/*
 * Measures the real display and derives a scale factor against a 1280 x 768 dp baseline, then uses
 * it to scale the sizes, paddings and margins of whole view trees. getDisplayMetrics feeds every
 * screen query, getScaleFactor builds on getScreenDimensionsDp, and getDpScale, getVideoCellWidth
 * and the tree scaling build on getScaleFactor. scaleHierarchy walks a tree depth first: it scales
 * each group's own size and padding, then each child's margins, then the size and padding of leaf
 * views. Other helpers return a density bucket name, a tablet check and a resized bitmap drawable.
 */
package com.nortazo.wowvideoapp.scaling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.nortazo.wowvideoapp.R;

public class ViewUtils {

    // Scale margin sizes by the given factor
    static private void scaleMargins(ViewGroup.MarginLayoutParams layoutParams, float scale) {
        // Start and end margins are scaled separately, and only when set, because setMargins below
        // covers only left, top, right and bottom.
        int marginStartPx = layoutParams.getMarginStart();
        if (marginStartPx != 0) {
            layoutParams.setMarginStart((int) (marginStartPx * scale));
        }
        int marginEndPx = layoutParams.getMarginEnd();
        if (marginEndPx != 0) {
            layoutParams.setMarginEnd((int) (marginEndPx * scale));
        }
        // The casts truncate toward zero, so a 15 px margin at scale 0.5 becomes 7 px.
        layoutParams.setMargins(
                (int) (layoutParams.leftMargin * scale),
                (int) (layoutParams.topMargin * scale),
                (int) (layoutParams.rightMargin * scale),
                (int) (layoutParams.bottomMargin * scale));
    }

    static private void scaleChildMargins(ViewGroup parent, View child, float scale) {
        ViewGroup.MarginLayoutParams layoutParams;
        // The cast matches the parent's type because a child's layout params come from its parent;
        // children of any other parent type, such as FrameLayout or GridLayout, keep their
        // margins.
        if (parent instanceof LinearLayout) {
            layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
        } else if (parent instanceof RelativeLayout) {
            layoutParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
        } else if (parent instanceof ConstraintLayout) {
            layoutParams = (ConstraintLayout.LayoutParams) child.getLayoutParams();
        } else {
            return;
        }
        scaleMargins(layoutParams, scale);
    }

    public static boolean isTablet(Context context) {
        // The 600 threshold is compared against the width in dp in the current orientation.
        return ViewUtils.getScreenDimensionsDp(context)[0] >= 600;
    }

    public static int getVideoCellWidth(Context context) {
        // getDimension returns pixels, so a 200 px dimension at scale 0.75 gives 150 px.
        return (int) (context.getResources().getDimension(R.dimen.videoCellWidth) * getScaleFactor(context));
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics cover the whole display, including the system bars; the resource metrics
        // are used only when no WindowManager is available.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getRealMetrics(displayMetrics);
        } else {
            displayMetrics = context.getResources().getDisplayMetrics();
        }
        return displayMetrics;
    }

    public static String getDensityBucket(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        int density = metrics.densityDpi;
        // DENSITY_MEDIUM is 160 dpi and DENSITY_HIGH is 240, and the width is in pixels in the
        // current orientation. For example, 420 dpi with a 1080 px width passes both checks and
        // returns "xxxhdpi", while the same density at 540 px returns "xhdpi".
        if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            if (metrics.widthPixels >= 600) {     // wide screens are mapped one bucket up
                return "hdpi";
            } else {
                return "mdpi";
            }
        }
        if (density <= DisplayMetrics.DENSITY_HIGH) {
            if (metrics.widthPixels >= 600) {     // wide screens are mapped one bucket up
                return "xhdpi";
            } else {
                return "hdpi";
            }
        }
        else if (metrics.widthPixels >= 720) {
            return "xxxhdpi";
        } else if (metrics.widthPixels >= 600) {
            return "xxhdpi";
        } else {
            return "xhdpi";
        }
    }

    // Scale relative to a 1280 x 768 dp baseline.  getDpScale multiplies this
    // by density.

    public static float getScaleFactor(Context context) {
        // For example, 2560 x 1600 px at density 2.0 is 1280 x 800 dp, giving min(1.0, 1.04) =
        // 1.0; taking the smaller ratio keeps scaled layouts within both axes.
        float[] dimensions = getScreenDimensionsDp(context);
        float scaleX = (dimensions[0] / 1280);
        float scaleY = (dimensions[1] / 768);
        return Math.min(scaleX, scaleY);
    }

    /**
     * Pixels per density-independent pixel of the real display, e.g. 3.0 on an xxhdpi screen.
     */
    public static float getScreenDensity(Context context) {
        return getDisplayMetrics(context).density;
    }

    public static float getDpScale(Context context) {
        // In the same example, 1.0 * 2.0 / 2 = 1.0, so on a density-2.0 screen the result equals
        // the scale factor.
        return getScaleFactor(context) * getDisplayMetrics(context).density / 2;
    }

    public static float[] getScreenDimensionsDp(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        // Width and height follow the current orientation, so they swap on rotation.
        return new float[]{metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density};
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        int[] dims = {metrics.widthPixels, metrics.heightPixels};
        return dims;
    }

    public static boolean isLowDensity(Context context) {
        return getDisplayMetrics(context).densityDpi <= DisplayMetrics.DENSITY_HIGH;  // could be mdpi or hdpi in some cases
    }

    public static Drawable scaleDrawable(Drawable drawable, Context context, int width, int height) {

        // The drawable must be a BitmapDrawable or the cast throws ClassCastException; passing
        // false as the filter resizes without bilinear filtering.
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(context.getResources(), bitmapResized);
    }

    static private void scaleViewSize(View view) {
        // The scale is recomputed from the view's own context rather than passed in.
        float scale = ViewUtils.getScaleFactor(view.getContext());
        int paddingLeftPx = view.getPaddingLeft();
        int paddingTopPx = view.getPaddingTop();
        int paddingRightPx = view.getPaddingRight();
        int paddingBottomPx = view.getPaddingBottom();
        view.setPadding((int) (paddingLeftPx * scale), (int) (paddingTopPx * scale), (int) (paddingRightPx * scale), (int) (paddingBottomPx * scale));
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A view with no layout params gets only its padding scaled.
        if (layoutParams == null) return;

        int widthPx = layoutParams.width;
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are left alone, and only fixed pixel sizes are
        // multiplied.
        if ((widthPx != ViewGroup.LayoutParams.MATCH_PARENT) && (widthPx != ViewGroup.LayoutParams.WRAP_CONTENT)) { // if a constant
            layoutParams.width = (int) (widthPx * scale);
        }
        int heightPx = layoutParams.height;
        if ((heightPx != ViewGroup.LayoutParams.MATCH_PARENT) && (heightPx != ViewGroup.LayoutParams.WRAP_CONTENT)) { // if a constant
            layoutParams.height = (int) (heightPx * scale);
        }
    }

    /**
     * Each call multiplies sizes again, so a tree must be scaled exactly once, right after
     * inflation.
     */
    static public void scaleHierarchy(ViewGroup gv) {
        if (gv == null) return;

        float scale = ViewUtils.getScaleFactor(gv.getContext());

        ViewUtils.scaleChildren(gv, scale);
    }

    static private void scaleChildren(ViewGroup gv, float scale) {
        if (gv == null) return;

        // scale the parent
        ViewUtils.scaleViewSize(gv);
        // Margins live in the child's layout params for this parent, so they are scaled here,
        // before a nested group recurses and scales its own size and padding.
        for (int i = 0; i < gv.getChildCount(); ++i) {
            View v = gv.getChildAt(i);
            ViewUtils.scaleChildMargins(gv, v, scale);
            if (v instanceof ViewGroup) {
                // The recursion recomputes the scale for each group from its context instead of
                // reusing the scale argument.
                scaleHierarchy((ViewGroup) v);
            } else {
                ViewUtils.scaleViewSize(v);
            }
        }
    }

}
