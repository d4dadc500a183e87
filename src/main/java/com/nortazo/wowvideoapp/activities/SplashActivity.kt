package com.nortazo.wowvideoapp.activities

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import com.nortazo.wowvideoapp.R
import com.nortazo.wowvideoapp.download.backendapi.WOWAuthRestClient
import com.nortazo.wowvideoapp.storage.DownloadRepository

/**
 * The **Activity** that is set when the user starts the app. It allows to check the authentication status before decide
 * the screen to navigate after the splash.
 */
class SplashActivity : WOWAppActivity() {

    // region Private
    private val authClientLazy: Lazy<WOWAuthRestClient> =
        lazy { WOWAuthRestClient(this) }
    // endregion

    // region Constants
    companion object {
        /**
         * A constant used to set the delay before the first screen options can be displayed.
         */
        private const val startScreensDelay = 150L
    }
    // endregion

    // region Private methods
    /**
     * Initial preference fragments configuration.
     *
     * Calling this method with false as readAgain param will only set preferences default values described in
     * `settings_preference_fragment` if this task was never called before.
     */
    private fun initPreferenceDefaults() {
        PreferenceManager.setDefaultValues(this, R.xml.settings_preference_fragment, false)
    }

    /**
     * A getter for the backend authorization client.
     */
    private fun getAuthClient(): WOWAuthRestClient {
        return authClientLazy.value
    }

    /** Checks if the invoking intent has a download notification extra.
     */
    private fun hasDownloadNotificationExtra(): Boolean {
        return intent != null && intent.extras != null && intent.extras!!.containsKey("ExoDownloadNotification")
    }
    // endregion

    // region Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A second launch from the launcher, or a tap on a download notification, while the app
        // already has a task: finish without navigating so the existing screens stay in front
        // instead of another splash flow starting.
        if (!isTaskRoot
            && intent != null
            && (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN == intent.action || hasDownloadNotificationExtra())
        ) {
            finish()
            return
        }

        // Splash screen
        Handler(Looper.getMainLooper()).postDelayed({
            // Navigation starts 150 ms after creation and is posted to the main looper, so it
            // never runs inside onCreate.
            navigateAfterDelay(this)
        }, startScreensDelay)
    }
    // endregion

    private fun navigateAfterDelay(activity: SplashActivity) {
        // The authentication check runs off the main thread. Each branch below switches back to
        // the UI thread before starting an activity or finishing.
        AsyncTask.execute {
            checkAuthAndNavigate(activity)
        }
    }

    private fun checkAuthAndNavigate(activity: SplashActivity) {
        if (activity.getAuthClient().isAuthenticated()) {
            val startMainActivityIntent = Intent(activity, MainActivity::class.java)

            if (activity.hasDownloadNotificationExtra()) {
                // The extra is copied onto the new intent so MainActivity receives the key. Here
                // only the key's presence is tested, never its value.
                startMainActivityIntent.putExtra("ExoDownloadNotification", "") // Append download notification extra
            }

            activity.runOnUiThread {
                openMainActivity(activity, startMainActivityIntent)
            }
        } else {
            activity.runOnUiThread {
                openIntroActivity(activity)
            }
        }
    }

    private fun openMainActivity(activity: SplashActivity, startMainActivityIntent: Intent) {
        // Preference defaults are applied on both paths, before the next screen starts.
        activity.initPreferenceDefaults()
        DownloadRepository.getInstance(activity).refresh()
        activity.startActivity(startMainActivityIntent)
        // Finishing keeps the splash out of the back stack.
        activity.finish()
    }

    private fun openIntroActivity(activity: SplashActivity) {
        activity.initPreferenceDefaults()
        val startIntroActivityIntent = Intent(activity, IntroActivity::class.java)
        activity.startActivity(startIntroActivityIntent)
        activity.finish()
    }
}
