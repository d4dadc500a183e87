/*
 * Fetches books from the authenticated API service using the token saved by WOWAuthRestClient.
 * Each call builds a fresh auth client and reads the token at that moment, so a login or logout
 * takes effect on the next call.
 */
package com.nortazo.wowvideoapp.download.backendapi;

import android.content.Context;

import io.reactivex.Observable;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class WOWBooksRestClient extends WOWRestClient {
    public WOWBooksRestClient(Context context) {
        super(context);
    }

    public final Observable<List<WOWApiModel.Book>> getAllBooks() {
        WOWAuthRestClient authClient = new WOWAuthRestClient(getContext());

        if (authClient.isAuthenticated()) {
            return WOWApiServiceInstance.INSTANCE.getWOWApiServiceAuth(getContext(), authClient.getSavedRESTToken()).getAllBooks();
        } else {
            // Without a token the list call emits a single empty list rather than an error.
            return Observable.just(CollectionsKt.emptyList());
        }
    }

    public final Observable<WOWApiModel.Book> getBook(int bookId) {
        WOWAuthRestClient authClient = new WOWAuthRestClient(getContext());

        if (authClient.isAuthenticated()) {
            return WOWApiServiceInstance.INSTANCE.getWOWApiServiceAuth(getContext(), authClient.getSavedRESTToken()).getBook(bookId);
        } else {
            // Unlike getAllBooks, a single-book request fails with an error when no token is
            // saved.
            return Observable.error(new Throwable("Error fetching book"));
        }
    }
}
