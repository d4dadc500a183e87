/*
 * Fetches a book's regular and bonus units from the authenticated API service, using the token
 * that WOWAuthRestClient has saved, read afresh on every call.
 */
package com.nortazo.wowvideoapp.download.backendapi;

import android.content.Context;

import io.reactivex.Observable;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class WOWUnitsRestClient extends WOWRestClient {
    public WOWUnitsRestClient(Context pContext) {
        super(pContext);
    }

    public final Observable<List<WOWApiModel.Unit>> getBookUnits(int bookId) {
        WOWAuthRestClient authClient = new WOWAuthRestClient(getContext());

        if (authClient.isAuthenticated()) {
            return WOWApiServiceInstance.INSTANCE.getWOWApiServiceAuth(getContext(), authClient.getSavedRESTToken()).getAllBookUnits(bookId);
        } else {
            // When no token is saved, the stream emits one empty list and completes, so callers
            // see no units rather than an error.
            return Observable.just(CollectionsKt.emptyList());
        }
    }

    public final Observable<List<WOWApiModel.Unit>> getBonusUnits(int bookId) {
        WOWAuthRestClient authClient = new WOWAuthRestClient(getContext());

        if (authClient.isAuthenticated()) {
            return WOWApiServiceInstance.INSTANCE.getWOWApiServiceAuth(getContext(), authClient.getSavedRESTToken()).getBookBonusUnits(bookId);
        } else {
            // This uses the same fallback as getBookUnits: an empty list, not an error, when no
            // token is saved.
            return Observable.just(CollectionsKt.emptyList());
        }
    }
}
