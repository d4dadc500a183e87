// Stand-in for Google Sign-In's GoogleSignIn entry point (Play services sign-in can't be had
// here). It does not talk to Google: the sign-in intent is a plain Intent (action ACTION_SIGN_IN)
// that the host answers; the result intent the host returns gives either an account with an id
// token (EXTRA_ID_TOKEN, or a generated one when the host puts none) or, when the host puts a
// non-zero EXTRA_STATUS_CODE (16 = cancelled), an ApiException with that status code.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class GoogleSignIn {

    /** Action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";
    /** Extra of the sign-in intent: the server client id the id token is requested for. */
    public static final String EXTRA_SERVER_CLIENT_ID = "standInServerClientId";
    /** Extra of the result intent (String): the id token of the signed-in account. */
    public static final String EXTRA_ID_TOKEN = "standInIdToken";
    /** Extra of the result intent (int): a status code; 0 or absent is success, 16 is cancelled. */
    public static final String EXTRA_STATUS_CODE = "standInStatusCode";

    /** The status code of a missing result (CommonStatusCodes.INTERNAL_ERROR). */
    private static final int INTERNAL_ERROR = 8;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.forException(new ApiException(INTERNAL_ERROR));
        }
        int statusCode = data.getIntExtra(EXTRA_STATUS_CODE, 0);
        if (statusCode != 0) {
            return Task.forException(new ApiException(statusCode));
        }
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        // This stub makes up a token even when none was requested, while the SDK's account gives a
        // null id token then.
        if (idToken == null) {
            idToken = "standin-google-id-token-" + UUID.randomUUID();
        }
        return Task.forResult(new GoogleSignInAccount(idToken));
    }
}
