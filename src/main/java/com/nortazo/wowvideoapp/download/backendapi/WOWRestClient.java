/*
 * Base class for the REST clients, holding the Android Context they hand to the preference, cipher
 * and API service helpers.
 */
package com.nortazo.wowvideoapp.download.backendapi;

import android.content.Context;

public class WOWRestClient {
    private final Context context;

    public WOWRestClient(Context pContext) {
        context = pContext;
    }

    public final Context getContext() {
        return context;
    }
}
