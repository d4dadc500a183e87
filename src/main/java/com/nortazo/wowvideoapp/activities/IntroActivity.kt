// The Sign in with Apple library declares AuthenticationAttempt internal; the Apple button creates
// it for the project's dialog (SignInWithAppleDialogFragment) as the library's own service does.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.nortazo.wowvideoapp.activities

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.RelativeLayout
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.nortazo.wowvideoapp.R
import com.nortazo.wowvideoapp.adapters.HlsVideoItem
import com.nortazo.wowvideoapp.binding.IntroBinding
import com.nortazo.wowvideoapp.download.backendapi.WOWAuthRestClient
import com.nortazo.wowvideoapp.storage.DownloadRepository
import com.nortazo.wowvideoapp.dialogs.ActionFactory
import com.nortazo.wowvideoapp.utils.audio.AssetAudioPlayer
import com.nortazo.wowvideoapp.ui.DialogHelper
import com.nortazo.wowvideoapp.scaling.ViewUtils
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleConfiguration
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleResult
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleService
import com.willowtreeapps.signinwithapplebutton.view.SignInWithAppleDialogFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.io.IOException

/**
 * Runs the intro screen. On the first resume a figure drops from the top, four balloons fly off
 * and a jingle plays; after a one-second pause the second page appears and a three-second bounce
 * loop on the play prompt begins. The log-in button passes a parental guard, pre-fills the last
 * working email and swaps the play prompt for the sign-in form, and the cancel button swaps it
 * back. Each of the four sign-in paths (email, Facebook, Google, Apple) disables the form, sends a
 * credential through authRestClient on the io scheduler and handles the outcome on the main
 * thread. Success refreshes DownloadRepository and replaces this activity with MainActivity;
 * failure shows a dialog, re-enables the form and restores the button label.
 */
class IntroActivity : WOWAppActivity() {

    /**
     * Assigned in setupGoogleClient during onCreate and read by onGoogleClick, so the sign-in
     * button must not be reachable before that setup runs.
     */
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Assigned first in onCreate; every other method reaches its views through it, so nothing that
     * touches the layout may run before that assignment.
     */
    private lateinit var binding: IntroBinding

    /**
     * Bound to the main looper, so autoAdvanceRunnable runs on the UI thread. scheduleAutoAdvance
     * and cancelAutoAdvance post and remove this one runnable instance, which is why it is kept as
     * a field.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Periodically bounces the play button and its label
    private val autoAdvanceRunnable = Runnable {
        bouncePlayPrompt()
    }
    /**
     * Created on first access, which only happens from click handlers and sign-in callbacks, all
     * after onCreate.
     */
    private val authRestClient by lazy {
        WOWAuthRestClient(this)
    }
    /**
     * The same instance is passed to registerCallback and to logInWithReadPermissions, tying the
     * login request to the callback set up in setupFacebookCallback.
     */
    private val callbackManager by lazy {
        CallbackManager.Factory.create()
    }
    /**
     * Makes startBalloonAnimation play the intro once per activity instance; later resumes only
     * restart the bounce loop.
     */
    private var animationsStarted: Boolean = false
    /**
     * Set when the jingle starts, cleared when it finishes and released in onDestroy; stays null
     * if starting playback threw an IOException.
     */
    private var introJinglePlayer: MediaPlayer? = null

    /**
     * The setup calls come after the binding is inflated because each reads views from it;
     * setupAppleSignIn also uses the Apple button's view id to build its dialog tag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = IntroBinding.inflate(layoutInflater)
        setContentView(binding.root)
        hideSystemUi()
        setupClickListeners()
        setupFacebookCallback()
        setupGoogleClient()
        setupAppleSignIn()
        setupLayout()
    }

    /**
     * The Apple button is not wired here; setupAppleSignIn sets its listener together with its
     * result callback.
     */
    private fun setupClickListeners() {
        binding.mainLogInButton.setOnClickListener { onLastUserClick(it) }
        binding.mainPlayIntroButton.setOnClickListener { onPlayIntroClick(it) }
        binding.introSignInView.getBinding().signInCancelButton.setOnClickListener { onSignInToggleClick(it) }
        binding.introSignInView.getBinding().signInLearnMoreButton.setOnClickListener { onLearnMoreClick(it) }
        binding.introSignInView.getBinding().fbLoginButton.setOnClickListener { onFacebookClick(it) }
        binding.introSignInView.getBinding().signInGoButton.setOnClickListener { onEmailSignInClick(it) }
        binding.introSignInView.getBinding().googleSignInButton.setOnClickListener { onGoogleClick(it) }
    }

    /**
     * Registers one callback on the LoginManager singleton. A successful login forwards the user
     * id and token to the server login; cancel and error re-enable the form and restore the
     * Facebook label, and error also shows a dialog.
     */
    private fun setupFacebookCallback() {
        LoginManager.getInstance()
            .registerCallback(
                callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult) {
                        // The form stays disabled here; it is re-enabled only by
                        // onFacebookLoginError, or the screen is left through goToMainActivity.
                        onFacebookTokenReceived(result.accessToken.userId, result.accessToken.token)
                    }

                    override fun onCancel() {
                        binding.introSignInView.setButtonsEnabled(true)
                        onFacebookLoadingChanged(false)
                    }

                    override fun onError(error: FacebookException) {
                        binding.introSignInView.setButtonsEnabled(true)
                        onFacebookLoadingChanged(false)
                        DialogHelper.showPlainDialog(this@IntroActivity, R.string.login_failed_title, R.string.check_connection_or_try_later)
                    }
                }
            )
    }

    /**
     * requestIdToken makes the signed-in account carry an ID token, which onActivityResult reads
     * and sends to the server; without it the account's idToken would be null.
     */
    private fun setupGoogleClient() {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com")
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, options)
    }

    /**
     * A top margin equal to minus the layout's height places it just above its own top edge, e.g.
     * a height of 300 gives a margin of -300. Turning off clipChildren on it and its container
     * keeps it drawn while it sits outside their bounds and while startBalloonAnimation moves it
     * down.
     */
    private fun setupLayout() {
        val params = binding.fallingSteveRelativeLayout.layoutParams as RelativeLayout.LayoutParams
        params.topMargin = -params.height
        binding.fallingSteveRelativeLayout.layoutParams = params
        binding.fallingSteveRelativeLayout.clipChildren = false
        binding.fallingSteveRelativeLayoutContainer.clipChildren = false
    }

    /**
     * Builds the configuration and callback once; every click on the Apple button creates a new
     * authentication attempt and dialog that report through the same callback. Success passes the
     * authorization code to the server login, failure re-enables the form and shows a dialog, and
     * any other result only re-enables the form.
     */
    private fun setupAppleSignIn() {
        val redirectUri = getString(R.string.link_apple_sign_in_redirect_uri)
        val request = SignInWithAppleConfiguration(
            "YOUR_APPLE_SERVICE_ID",
            redirectUri,
            ""
        )
        // Built from the button's view id, so every dialog shown from this button uses the same
        // fragment tag.
        val tag = "SignInWithAppleButton-${binding.introSignInView.getBinding().appleSignInButton.id}-SignInWebViewDialogFragment"
        val appleCallback: (SignInWithAppleResult) -> Unit = { result ->
            when (result) {
                is SignInWithAppleResult.Success -> onAppleTokenReceived(result.authorizationCode)
                is SignInWithAppleResult.Failure -> {
                    binding.introSignInView.setButtonsEnabled(true)
                    setAppleButtonLoading(false)
                    DialogHelper.showPlainDialog(this, R.string.login_failed_title, R.string.check_connection_or_try_later)
                }
                else -> {
                    binding.introSignInView.setButtonsEnabled(true)
                    setAppleButtonLoading(false)
                }
            }
        }
        binding.introSignInView.getBinding().appleSignInButton.setOnClickListener {
            binding.introSignInView.setButtonsEnabled(false)
            setAppleButtonLoading(false)
            // configure attaches appleCallback before show, so the dialog has a receiver for its
            // result as soon as it is on screen.
            SignInWithAppleDialogFragment.newInstance(SignInWithAppleService.AuthenticationAttempt.create(request)).apply { configure(appleCallback) }
                .show(supportFragmentManager, tag)
        }
    }

    /**
     * Runs on every resume: the first one starts the intro, later ones restart the bounce loop
     * that onPause cancelled.
     */
    override fun onResume() {
        super.onResume()
        startBalloonAnimation()
    }

    /**
     * Index 0 of the screen size feeds horizontal offsets and index 1 vertical ones. The falling
     * layout moves down by one screen height over 1200 ms and then calls onBalloonAnimationEnd. On
     * a 1080x1920 screen the blue balloon moves by -1080 horizontally and -3840 vertically over
     * 3000 ms after a 200 ms delay.
     */
    private fun startBalloonAnimation() {
        if (!animationsStarted) {
            animationsStarted = true
            val screenSize = ViewUtils.getScreenSize(this)
            binding.fallingSteveRelativeLayout
                .animate()
                .translationYBy(screenSize[1].toFloat())
                .setInterpolator(AccelerateInterpolator())
                .setDuration(1200)
                .withEndAction { onBalloonAnimationEnd() }
                .start()
            // animateBalloon never calls start(); a ViewPropertyAnimator starts on its own on the
            // next frame.
            animateBalloon(binding.blueBalloonRelativeLayout, -screenSize[0], -screenSize[1]*2, 3000, 200)
            animateBalloon(binding.yellowBalloonRelativeLayout, screenSize[0], -screenSize[1]*3, 3000, 500)
            animateBalloon(binding.greenBalloonRelativeLayout, screenSize[0], -screenSize[1]*2, 3000, 800)
            animateBalloon(binding.redBalloonRelativeLayout, -screenSize[0], -screenSize[1]*3, 3000, 760)
            // If the jingle cannot be played the intro goes on silently and introJinglePlayer
            // stays null.
            try {
                introJinglePlayer = AssetAudioPlayer.play(this, "intro_jingle.mp3") {
                    onJingleFinished()
                }
            } catch (ex: IOException) {
                // Play sound failed
            }
        } else {
            // After the first run, resuming only restarts the bounce loop; the balloons and jingle
            // are not replayed.
            resumeAutoAdvance()
        }
    }

    private fun onBalloonAnimationEnd() {
        showBalloonsThenLogin()
    }

    /**
     * The "By" calls add to the view's current translation, so running this twice would double the
     * distance; the animationsStarted guard prevents that.
     */
    private fun animateBalloon(balloon: View, xOffset: Int, yOffset: Int, duration: Int, delay: Int) {
        balloon
            .animate()
            .translationXBy(xOffset.toFloat())
            .translationYBy(yOffset.toFloat())
            .setInterpolator(AccelerateInterpolator())
            .setDuration(duration.toLong())
            .setStartDelay(delay.toLong())
    }

    /**
     * Both offsets are 16% of the view's height upward, e.g. a 200 px button bounces to -32 px.
     * The label starts 1000 ms after the button. Rescheduling at the end makes the next bounce
     * fire 3 seconds after this one, which keeps the loop going until it is cancelled.
     */
    private fun bouncePlayPrompt() {
        val playButtonOffset = -0.16f * binding.mainPlayIntroButton.height
        bounceView(binding.mainPlayIntroButton, playButtonOffset, 600)
        val labelOffset = -0.16f * binding.introWatchItNowLabel.height
        bounceView(binding.introWatchItNowLabel, labelOffset, 600, 1000)
        scheduleAutoAdvance()
    }

    // Moves the view up by the given offset and bounces it back down
    private fun bounceView(view: View, offset: Float, duration: Long, startDelay: Long = 0L) {
        // Keyframes 0, offset, 0 return the view to where it started whatever the offset, with the
        // bounce easing applied across the whole path.
        val animator = ObjectAnimator.ofFloat(view, "translationY", 0f, offset, 0f)
        animator.interpolator = BounceInterpolator()
        animator.duration = duration
        animator.startDelay = startDelay
        animator.start()
    }

    /**
     * Hides the container that held the falling layout and shows the fallingSteve view in its
     * place.
     */
    private fun showSecondPage() {
        binding.fallingSteveRelativeLayoutContainer.visibility = View.INVISIBLE
        binding.fallingSteve.visibility = View.VISIBLE
    }

    /**
     * Swaps steveBody for laughingSteve, then waits one second before showing the second page.
     * Handler() takes the current thread's looper, and this runs from an animation end action on
     * the UI thread.
     */
    private fun showBalloonsThenLogin() {
        binding.steveBody.visibility = View.INVISIBLE
        binding.laughingSteve.visibility = View.VISIBLE
        val oneSec: Long = 1000
        Handler().postDelayed({ onIntroDelayFinished() }, oneSec)
    }

    private fun onIntroDelayFinished() {
        showSecondPage()
        resumeAutoAdvance()
    }

    /**
     * Dropping the reference means onDestroy skips release for a player that has already finished.
     */
    private fun onJingleFinished() {
        introJinglePlayer = null
    }

    /**
     * Only reschedules the bounce; because scheduleAutoAdvance cancels any pending run first,
     * calling it repeatedly does not stack bounces.
     */
    private fun resumeAutoAdvance() {
        scheduleAutoAdvance()
    }

    /**
     * Undoes hideSignInOptions: the play prompt is made visible as its fade-in starts, the form
     * fades out and is hidden at the end, fallingSteve slides back to x 0 and the arms rotate
     * back. rotationBy is relative, so the reversal relies on getArmRotations returning the same
     * pair as when the form was shown.
     */
    private fun showSignInOptions() {
        binding.mainPlayIntroButton
            .animate()
            .alpha(1f)
            .setDuration(500)
            .withStartAction { showPlayButton() }
            .start()
        binding.introWatchItNowLabel
            .animate()
            .alpha(1f)
            .setDuration(500)
            .withStartAction { showWatchLabel() }
            .start()
        binding.introSignInView
            .animate()
            .alpha(0f)
            .setDuration(500)
            .withEndAction { hideLoginForm() }
            .start()
        binding.fallingSteve
            .animate()
            .translationX(0f)
            .setDuration(500)
            .start()
        val armRotations = getArmRotations()
        binding.stevePointingArmTop
            .animate()
            .rotationBy(-armRotations.first)
            .setDuration(500)
            .start()
        binding.stevePointingArmBottom
            .animate()
            .rotationBy(-armRotations.second)
            .setDuration(500)
            .start()
        binding.mainLogInButton.visibility = View.VISIBLE

        scheduleAutoAdvance()
    }

    /**
     * Cancels the bounce loop first so the prompt does not bounce while fading out. fallingSteve
     * moves left by the on-screen x of buttonSteveRelativeLayout, e.g. x 400 gives translationX
     * -400. The arms rotate by getArmRotations, and the log-in button is hidden while the form is
     * open.
     */
    private fun hideSignInOptions() {
        cancelAutoAdvance()
        binding.mainPlayIntroButton
            .animate()
            .alpha(0f)
            .setDuration(500)
            .withEndAction { hidePlayButton() }
            .start()
        binding.introWatchItNowLabel
            .animate()
            .alpha(0f)
            .setDuration(500)
            .withEndAction { hideWatchLabel() }
            .start()
        binding.introSignInView
            .animate()
            .alpha(1f)
            .setDuration(500)
            .withStartAction { showLoginForm() }
            .start()

        val location = intArrayOf(0, 0)
        binding.buttonSteveRelativeLayout.getLocationOnScreen(location)

        binding.fallingSteve
            .animate()
            .translationX(-location[0].toFloat())
            .setDuration(500)
            .start()
        // A pivot at x 0 makes the arms turn around their left edge.
        binding.stevePointingArmTop.pivotX = 0.0f
        binding.stevePointingArmBottom.pivotX = 0.0f
        val armRotations = getArmRotations()
        binding.stevePointingArmTop
            .animate()
            .rotationBy(armRotations.first)
            .setDuration(500)
            .start()
        binding.stevePointingArmBottom
            .animate()
            .rotationBy(armRotations.second)
            .setDuration(500)
            .start()
        binding.mainLogInButton.visibility = View.INVISIBLE
    }

    private fun showPlayButton() {
        binding.mainPlayIntroButton.visibility = View.VISIBLE
    }

    private fun showWatchLabel() {
        binding.introWatchItNowLabel.visibility = View.VISIBLE
    }

    /**
     * Phones use 26 degrees for both arms. Tablets divide 18 and 14 by the scale factor, e.g. a
     * factor of 2 gives 9 and 7 degrees.
     */
    private fun getArmRotations(): Pair<Float, Float> {
        if (ViewUtils.isTablet(this)) {
            val scaleFactor = ViewUtils.getScaleFactor(this)
            return Pair(18.0f / scaleFactor, 14.0f / scaleFactor)
        } else {
            return Pair(26.0f, 26.0f)
        }
    }

    /**
     * Runs as the fade-in's start action: alpha is set to 0 before the view becomes visible so the
     * 500 ms fade to 1 is seen from the start, and the password field gets focus.
     */
    private fun showLoginForm() {
        binding.introSignInView.visibility = View.VISIBLE
        binding.introSignInView.alpha = 0f
        binding.introSignInView.focusPasswordField()
    }

    private fun hideLoginForm() {
        binding.introSignInView.visibility = View.INVISIBLE
    }

    private fun hidePlayButton() {
        binding.mainPlayIntroButton.visibility = View.INVISIBLE
    }

    private fun hideWatchLabel() {
        binding.introWatchItNowLabel.visibility = View.INVISIBLE
    }

    /**
     * Stops the bounce loop while the screen is not visible; onResume restarts it.
     */
    override fun onPause() {
        cancelAutoAdvance()
        super.onPause()
    }

    /**
     * Releases the jingle player if playback has not finished by now.
     */
    override fun onDestroy() {
        introJinglePlayer?.release()
        introJinglePlayer = null
        super.onDestroy()
    }

    /**
     * Hands PlayerActivity a list holding one intro item and index 0 to play from it. The extra
     * keys are plain strings, so they must match the ones PlayerActivity reads.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing PlayerActivity in the task.
     */
    private fun openIntroVideo() {
        val introVideoUrl = resources.getString(R.string.intro_video_link)
        val playerIntent = Intent(this, PlayerActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(
                "INTENT_EXTRA_ID_VIDEOS_LIST",
                arrayListOf(HlsVideoItem("intro", introVideoUrl, null, 4, null))
            )
            putExtra("INTENT_EXTRA_ID_PLAYED_VIDEO_INDEX", 0)
        }
        startActivity(playerIntent)
    }

    /**
     * Cancelling before posting keeps at most one pending run, so calling this repeatedly pushes
     * the next bounce 3 seconds later instead of queueing several.
     */
    private fun scheduleAutoAdvance() {
        cancelAutoAdvance()
        val threeSeconds: Long = 3000
        handler.postDelayed(autoAdvanceRunnable, threeSeconds)
    }

    private fun cancelAutoAdvance() {
        handler.removeCallbacks(autoAdvanceRunnable)
    }

    /**
     * Shows the signing-in text while a request runs and the normal Apple label otherwise; the
     * other three setters below follow the same pattern for their buttons.
     */
    private fun setAppleButtonLoading(isLoading: Boolean) {
        appleSignInButton.text = resources.getText(if (isLoading) R.string.signing_in else R.string.sign_in_apple)
    }

    private val appleSignInButton: Button
        get() = binding.introSignInView.getBinding().appleSignInButton

    private fun setFacebookButtonLoading(isLoading: Boolean) {
        val button = binding.introSignInView.getBinding().fbLoginButton
        button.text = resources.getText(if (isLoading) R.string.signing_in else R.string.sign_in_fb)
    }

    private fun setGoogleButtonLoading(isLoading: Boolean) {
        val button = binding.introSignInView.getBinding().googleSignInButton
        button.text = resources.getText(if (isLoading) R.string.signing_in else R.string.sign_in_google)
    }

    private fun setEmailButtonLoading(isLoading: Boolean) {
        val button = binding.introSignInView.getBinding().signInGoButton
        button.text = resources.getText(if (isLoading) R.string.signing_in else R.string.sign_in_go)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun onPlayIntroClick(view: View?) {
        openIntroVideo()
    }

    /**
     * The last user's email is filled in only after the parental guard dialog passes.
     */
    private fun onLastUserClick(view: View?) {
        DialogHelper.showDialog(this, ActionFactory.createParentalGuard { showLastWorkingUser() })
    }

    /**
     * Pre-fills the form, then hideSignInOptions reveals it with the stored email already in
     * place.
     */
    private fun showLastWorkingUser() {
        binding.introSignInView.prefillEmail(authRestClient.lastWorkingUserEmail)
        hideSignInOptions()
    }

    private fun onLearnMoreClick(view: View?) {
        openLearnMoreLink()
    }

    /**
     * Any exception from startActivity, for instance when no app handles ACTION_VIEW for the link,
     * ends in an error dialog instead of a crash.
     */
    private fun openLearnMoreLink() {
        val learnMoreLink = Uri.parse(resources.getString(R.string.link_wow_learn_more))
        val browserIntent = Intent(Intent.ACTION_VIEW, learnMoreLink)
        try {
            startActivity(browserIntent)
            return
        } catch (ex: Exception) {
            DialogHelper.showPlainDialog(this, R.string.open_link_failed_title, R.string.open_link_failed_text)
        }
    }

    private fun onSignInToggleClick(view: View?) {
        showSignInOptions()
    }

    /**
     * Hides the keyboard, locks the form and shows the signing-in label before reading the fields;
     * the email and password are sent exactly as typed, empty ones included.
     */
    private fun onEmailSignInClick(view: View?) {
        hideKeyboard()
        binding.introSignInView.setButtonsEnabled(false)
        setEmailButtonLoading(true)
        val email = binding.introSignInView.getBinding().emailField.text.toString()
        val password = binding.introSignInView.getBinding().passwordField.text.toString()
        loginWithEmail(email, password)
    }

    /**
     * Asks only for the public_profile permission; the outcome arrives at the callback registered
     * in setupFacebookCallback.
     */
    private fun onFacebookClick(view: View?) {
        binding.introSignInView.setButtonsEnabled(false)
        setFacebookButtonLoading(true)
        LoginManager.getInstance().logInWithReadPermissions(
            this,
            callbackManager,
            listOf("public_profile")
        )
    }

    /**
     * Request code 10 must match the branch in onActivityResult, which is where the account is
     * read.
     */
    private fun onGoogleClick(view: View?) {
        binding.introSignInView.setButtonsEnabled(false)
        setGoogleButtonLoading(true)
        startActivityForResult(googleSignInClient.signInIntent, 10)
    }

    private fun onFacebookTokenReceived(userId: String, token: String) {
        loginWithFacebook(userId, token)
    }

    private fun onAppleTokenReceived(token: String) {
        loginWithApple(token)
    }

    private fun onFacebookLoadingChanged(isLoading: Boolean) {
        setFacebookButtonLoading(isLoading)
    }

    /**
     * subscribeOn moves the request to the io scheduler and observeOn returns the result to the
     * main thread, so both handlers may touch views. The subscription is handed to addDisposable.
     * The Apple, Google and email logins below follow the same pattern.
     */
    private fun loginWithFacebook(userId: String, token: String) {
        authRestClient
            .authenticateUserWithFb(userId, token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onFacebookLoginSuccess() },
                { ex -> onFacebookLoginError(ex) }
            )
            .also { addDisposable(it) }
    }

    private fun loginWithApple(token: String) {
        authRestClient
            .authenticateUserWithApple(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onAppleLoginSuccess() },
                { ex -> onAppleLoginError(ex) }
            )
            .also { addDisposable(it) }
    }

    /**
     * The download repository is refreshed before leaving so it reflects the newly signed-in
     * user's data.
     */
    private fun onFacebookLoginSuccess() {
        DownloadRepository.getInstance(this).refresh()
        goToMainActivity()
    }

    /**
     * The exception is not inspected; every Facebook failure shows the same Facebook-specific
     * message.
     */
    private fun onFacebookLoginError(ex: Throwable) {
        DialogHelper.showPlainDialog(this, R.string.login_failed_title, R.string.fb_login_failed_text)
        binding.introSignInView.setButtonsEnabled(true)
        setFacebookButtonLoading(false)
    }

    private fun onAppleLoginSuccess() {
        DownloadRepository.getInstance(this).refresh()
        goToMainActivity()
    }

    /**
     * finish() after the clear-top start removes the intro screen, so going back from MainActivity
     * does not return here.
     */
    private fun goToMainActivity() {
        val enterApp = createClearTopIntent(MainActivity::class.java)
        startActivity(enterApp)
        finish()
    }

    private fun onAppleLoginError(ex: Throwable) {
        DialogHelper.showPlainDialog(this, R.string.login_failed_title, R.string.login_failed_text)
        binding.introSignInView.setButtonsEnabled(true)
        setAppleButtonLoading(false)
    }

    /**
     * Sends the Google ID token that onActivityResult read from the signed-in account.
     */
    private fun loginWithGoogle(token: String) {
        authRestClient
            .authenticateUserWithGoogle(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onGoogleLoginSuccess() },
                { ex -> onGoogleLoginError(ex) }
            )
            .also { addDisposable(it) }
    }

    private fun onGoogleLoginSuccess() {
        DownloadRepository.getInstance(this).refresh()
        goToMainActivity()
    }

    private fun onGoogleLoginError(ex: Throwable) {
        DialogHelper.showPlainDialog(this, R.string.login_failed_title, R.string.login_failed_text)
        binding.introSignInView.setButtonsEnabled(true)
        setGoogleButtonLoading(false)
    }

    private fun loginWithEmail(email: String, password: String) {
        authRestClient
            .authenticateUser(email, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onEmailLoginSuccess() },
                { ex -> onEmailLoginError(ex) }
            )
            .also { addDisposable(it) }
    }

    private fun onEmailLoginSuccess() {
        DownloadRepository.getInstance(this).refresh()
        goToMainActivity()
    }

    /**
     * An HTTP 401 shows the invalid-credentials message; any other error, including network
     * failures that are not HTTP errors, shows the generic message.
     */
    private fun onEmailLoginError(exception: Throwable) {
        DialogHelper.showPlainDialog(
            this,
            R.string.login_failed_title,
            if (exception is HttpException && exception.code() == 401)
                R.string.login_failed_message_invalid_credentials
            else
                R.string.login_failed_text
        )
        binding.introSignInView.setButtonsEnabled(true)
        setEmailButtonLoading(false)
    }

    /**
     * Only request code 10, started by onGoogleClick, is handled. getResult throws ApiException
     * when sign-in failed; a successful account with an ID token starts the server login.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            10 -> {
                try {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    val account = task.getResult(ApiException::class.java)
                    account?.idToken?.let {
                        loginWithGoogle(it)
                    }
                } catch (error: ApiException) {
                    // Status 16 means the user cancelled the sign-in
                    if (error.statusCode != 16) {
                        binding.introSignInView.setButtonsEnabled(true)
                        setGoogleButtonLoading(false)
                        DialogHelper.showPlainDialog(this, R.string.login_failed_title, R.string.login_failed_text)
                    }
                }
            }
        }
    }
}
