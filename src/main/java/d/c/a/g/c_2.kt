package d.c.a.g

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import d.c.a.e_2
import d.c.a.f_2

@SuppressLint("SetJavaScriptEnabled")
internal class c_2 : DialogFragment() {

    /**
     * Set in onCreate from the fragment arguments, which only the companion's a() fills in.
     */
    private lateinit var authenticationAttempt: f_2.a
    private var g: ((e_2) -> Unit)? = null

    private fun onCallback(result: e_2) {
        // Dismisses before reporting; without a callback the result is only logged.
        dialog?.dismiss()

        g?.invoke(result)
            ?: Log.e("SIGN_IN_WITH_APPLE", "Callback is not configured")
    }

    /**
     * Return a reference to (active) web-view, when availabale
     */
    private fun m(): WebView? = view as? WebView

    fun l(callback: (e_2) -> Unit) {
        g = callback
    }

    fun n() {
        val progressBar = view?.findViewById<ProgressBar>(d.c.a.a.a)
        progressBar?.visibility = View.GONE
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Cancelling still delivers a result through the callback.
        onCallback(e_2.a.a)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setHasOptionsMenu(true)
        // Throws when the fragment was not created through a(), since the argument is then
        // missing.
        authenticationAttempt = arguments?.getParcelable(AUTHENTICATION_ATTEMPT_KEY)!!

        setStyle(0, d.c.a.c_2.a);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(d.c.a.b_2.a, container, false)

        // Setup the webView
        val webView = view.findViewById<View>(d.c.a.a.c) as WebView
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.webViewClient =
            b_2(this, authenticationAttempt, this::onCallback)
        // Hardware layer from API 19, software rendering below it.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // On recreation the saved page state is restored rather than loading the start URL again.
        if (savedInstanceState != null) {
            savedInstanceState.getBundle("webView")?.also {
                webView.restoreState(it)
            }
        } else {
            webView.loadUrl(authenticationAttempt.c())
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            dialog?.dismiss()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val webViewBundle = Bundle()
        m()?.saveState(webViewBundle)
        // A bundle is always stored, empty when no web view exists.
        outState.putBundle("webView", webViewBundle)
    }

    override fun onStart() {
        super.onStart()

        // The window exists by onStart, so the dialog is stretched to fill the screen here.
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window?.setLayout(width, height)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).let {
            it.setSupportActionBar(view.findViewById(d.c.a.a.b))

            it.supportActionBar?.apply {
                s(true)
                v("Sign in with Apple ID")
                u("Loading...")
            }
        }
    }

    companion object a {
        private const val AUTHENTICATION_ATTEMPT_KEY = "authenticationAttempt"

        fun a(authenticationAttempt: f_2.a) =
            c_2().apply {
                arguments = Bundle().apply {
                    putParcelable(
                        AUTHENTICATION_ATTEMPT_KEY,
                        authenticationAttempt
                    )
                }
            }
    }
}
