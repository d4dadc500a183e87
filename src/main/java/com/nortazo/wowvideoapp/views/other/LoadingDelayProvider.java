/*
 * Supplies the loading view's show delay in milliseconds from an integer resource of the owning
 * view. It serves as the initializer of that view's lazy value, so the resource is read once.
 */
package com.nortazo.wowvideoapp.views.other;

import com.nortazo.wowvideoapp.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LoadingDelayProvider extends Lambda<Long> implements Function0<Long>   {
    final SteveMaggieLoadingView owner;

    LoadingDelayProvider(SteveMaggieLoadingView owner) {
        super(0);
        this.owner = owner;
    }

    @Override
    public final Long invoke() {
        return (long) this.owner.getResources().getInteger(R.integer.loading_view_show_delay_millis);
    }
}
