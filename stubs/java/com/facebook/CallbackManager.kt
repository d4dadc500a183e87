// Stand-in for the Facebook SDK's CallbackManager (the SDK is a sign-in service that can't be had
// here): it holds the login callback registered through LoginManager, which the stand-in
// LoginManager completes.
package com.facebook

import com.facebook.login.LoginResult

class CallbackManager private constructor() {

    internal var loginCallback: FacebookCallback<LoginResult>? = null

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManager()
    }
}
