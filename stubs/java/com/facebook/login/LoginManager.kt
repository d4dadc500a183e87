// Stand-in for the Facebook SDK's LoginManager (the SDK is a sign-in service that can't be had
// here). It does not talk to Facebook: a login completes, on the main looper, through the callback
// registered with the CallbackManager, with a stand-in account (a fixed stand-in user id and a
// generated token) and sets the stand-in profile. A test can make the next login cancel or fail.
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import java.util.UUID

class LoginManager private constructor() {

    /** How the stand-in completes a login. */
    enum class StandInOutcome { SUCCESS, CANCEL, ERROR }

    /**
     * Test hook: the outcome of the next logInWithReadPermissions; it goes back to SUCCESS once
     * that login has used it.
     */
    var nextOutcome: StandInOutcome = StandInOutcome.SUCCESS

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.loginCallback = callback
    }

    fun logInWithReadPermissions(activity: Activity, callbackManager: CallbackManager, permissions: Collection<String>) {
        val outcome = nextOutcome
        nextOutcome = StandInOutcome.SUCCESS
        val grantedPermissions = permissions.toSet()
        Handler(Looper.getMainLooper()).post {
            val callback = callbackManager.loginCallback ?: return@post
            when (outcome) {
                StandInOutcome.SUCCESS -> {
                    val accessToken = AccessToken("standin-token-" + UUID.randomUUID(), STAND_IN_USER_ID)
                    Profile.currentProfile = Profile(STAND_IN_USER_ID, STAND_IN_USER_NAME)
                    callback.onSuccess(LoginResult(accessToken, grantedPermissions, emptySet()))
                }
                StandInOutcome.CANCEL -> callback.onCancel()
                StandInOutcome.ERROR -> callback.onError(FacebookException("Stand-in login failed"))
            }
        }
    }

    /**
     * This stub clears only the profile, while the SDK's logOut also clears the current access and
     * authentication tokens.
     */
    fun logOut() {
        Profile.currentProfile = null
    }

    companion object {
        const val STAND_IN_USER_ID = "standin-facebook-user"
        const val STAND_IN_USER_NAME = "Stand-in Facebook User"

        private val sharedLoginManager: LoginManager by lazy { LoginManager() }

        @JvmStatic
        fun getInstance(): LoginManager = sharedLoginManager
    }
}
