package com.nortazo.wowvideoapp.adapters;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Linear layout manager that lays out a fixed amount of extra space beyond the visible area, so
 * items are prepared before they scroll in.
 */
public final class PreCachingLinearLayoutManager extends LinearLayoutManager {
    private final int extraLayoutSpace;

    public PreCachingLinearLayoutManager(Context context, int extraLayoutSpace) {
        super(context);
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
