package com.nortazo.wowvideoapp.adapters;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Grid layout manager that lays out a fixed amount of extra space beyond the visible area, so rows
 * are prepared before they scroll into view.
 */
public final class PreCachingGridLayoutManager extends GridLayoutManager {
    private final int extraLayoutSpace;

    public PreCachingGridLayoutManager(Context context, int spanCount, int extraLayoutSpace) {
        super(context, spanCount);
        Intrinsics.checkNotNullParameter(context, "context");
        this.extraLayoutSpace = extraLayoutSpace;
    }

    // Fixed extra layout space so items outside the visible area are laid out in advance
    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // The value is used as extra space in pixels, not an item count.
        return this.extraLayoutSpace;
    }
}
