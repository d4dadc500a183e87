// Stand-in for Google Sign-In's GoogleSignInAccount (Play services sign-in can't be had here): the
// signed-in account; only its id token is read.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
