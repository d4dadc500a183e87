/*
 * Fetches the videos of a whole book or of one unit from the authenticated API service, using the
 * token that WOWAuthRestClient has saved at the time of each call.
 */
package com.nortazo.wowvideoapp.download.backendapi;

import android.content.Context;

import io.reactivex.Observable;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class WOWVideosRestClient extends WOWRestClient {
    public WOWVideosRestClient(Context pContext) {
        super(pContext);
    }

    public final Observable<List<WOWApiModel.Video>> getAllBookVideos(int bookId) {
        WOWAuthRestClient authClient = new WOWAuthRestClient(getContext());

        if (authClient.isAuthenticated()) {
            return WOWApiServiceInstance.INSTANCE.getWOWApiServiceAuth(getContext(), authClient.getSavedRESTToken()).getAllBookVideos(bookId);
        } else {
            // With no saved token this emits one empty list instead of an error, the same as the
            // book and unit list calls.
            return Observable.just(CollectionsKt.emptyList());
        }
    }

    public final Observable<List<WOWApiModel.Video>> getUnitVideos(int unitId) {
        WOWAuthRestClient authClient = new WOWAuthRestClient(getContext());

        if (authClient.isAuthenticated()) {
            return WOWApiServiceInstance.INSTANCE.getWOWApiServiceAuth(getContext(), authClient.getSavedRESTToken()).getAllUnitVideos(unitId);
        } else {
            // This uses the same empty-list fallback as getAllBookVideos when no token is saved.
            return Observable.just(CollectionsKt.emptyList());
        }
    }
}
