// The Sign in with Apple library declares AuthenticationAttempt and SignInWebViewClient internal;
// this dialog, a fork of the library's own, uses them as the library does.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.willowtreeapps.signinwithapplebutton.view

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.nortazo.wowvideoapp.R
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleResult
import com.willowtreeapps.signinwithapplebutton.SignInWithAppleService

@SuppressLint("SetJavaScriptEnabled")
internal class SignInWithAppleDialogFragment : DialogFragment() {

    /**
     * Set in onCreate from the fragment arguments, which only the companion's newInstance() fills in.
     */
    private lateinit var authenticationAttempt: SignInWithAppleService.AuthenticationAttempt
    /**
     * Set by configure(). If it is still null when a result arrives, onCallback only logs an
     * error.
     */
    private var callback: ((SignInWithAppleResult) -> Unit)? = null

    private fun onCallback(result: SignInWithAppleResult) {
        // The dialog is dismissed before the callback runs, whatever the result.
        dialog?.dismiss()

        callback?.invoke(result)
            ?: Log.e("SIGN_IN_WITH_APPLE", "Callback is not configured")
    }

    /**
     * Return a reference to (active) web-view, when availabale
     */
    private fun findWebView(): WebView? = view?.findViewById(R.id.signInWithAppleWebView)

    fun configure(callback: (SignInWithAppleResult) -> Unit) {
        this.callback = callback
    }

    fun hideProgressBar() {
        val progressBar = view?.findViewById<ProgressBar>(R.id.signInWithAppleProgressBar)
        progressBar?.visibility = View.GONE
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Cancelling the dialog reports Cancel to the callback, including cancelling through the
        // toolbar's home item.
        onCallback(SignInWithAppleResult.Cancel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed so the toolbar's home item reaches onOptionsItemSelected.
        this.setHasOptionsMenu(true)
        // Throws when the fragment was not created through newInstance(), since the argument is then
        // missing.
        authenticationAttempt = arguments?.getParcelable(AUTHENTICATION_ATTEMPT_KEY)!!

        // setStyle must run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NORMAL, com.willowtreeapps.signinwithapplebutton.R.style.sign_in_with_apple_button_DialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.sign_in_with_apple_dialog, container, false)

        // Setup the webView
        val webView = view.findViewById<WebView>(R.id.signInWithAppleWebView)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // onCallback is handed to the web client as its way to report a sign-in result.
        webView.webViewClient =
            SignInWebViewClient(authenticationAttempt, this::onCallback)
        webView.webChromeClient = object : WebChromeClient() {
            // The progress bar is hidden once the page reports 100% loaded.
            override fun onProgressChanged(view: WebView, newProgress: Int) { if (newProgress == 100) hideProgressBar() }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // On recreation the saved page state is restored instead of loading authenticationUri
        // again. If no "webView" bundle was saved, nothing is loaded.
        if (savedInstanceState != null) {
            savedInstanceState.getBundle("webView")?.also {
                webView.restoreState(it)
            }
        } else {
            webView.loadUrl(authenticationAttempt.authenticationUri)
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Calls cancel() rather than dismiss() so that onCancel runs and reports Cancel.
            dialog?.cancel()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val webViewBundle = Bundle()
        // An empty bundle is still stored when no web view exists, so restoreState later receives
        // an empty bundle.
        findWebView()?.saveState(webViewBundle)
        outState.putBundle("webView", webViewBundle)
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            // Stretches the dialog window to fill the screen in both directions.
            dialog.window?.setLayout(width, height)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).let {
            // The cast above throws if the host is not an AppCompatActivity. The dialog's toolbar
            // then becomes the activity's support action bar with an up arrow.
            it.setSupportActionBar(view.findViewById(R.id.signInWithAppleToolbar))

            it.supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setTitle("Sign in with Apple ID")
                setSubtitle("Loading...")
            }
        }
    }

    companion object {
        private const val AUTHENTICATION_ATTEMPT_KEY = "authenticationAttempt"

        /**
         * The attempt travels in the arguments bundle, which the framework keeps across
         * recreation, so onCreate can read it again.
         */
        fun newInstance(authenticationAttempt: SignInWithAppleService.AuthenticationAttempt) =
            SignInWithAppleDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(
                        AUTHENTICATION_ATTEMPT_KEY,
                        authenticationAttempt
                    )
                }
            }
    }
}
