/*
 * Runs the PlayStation Network sign-in in a WebView and returns the resulting account id as the
 * activity result. Every address the page moves to, whether by navigation or by a page starting to
 * load, goes through caught, which acts only on the redirect and only once. A redirect carrying a
 * code is exchanged for the account id on a background thread, and the result is posted back to
 * the UI thread. A redirect without a code finishes at once with the refusal it carries. Either
 * way, finishWith sets RESULT_OK with the account or RESULT_CANCELED with an error extra.
 */
package app.fendavel.phone.ps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.fendavel.core.psnCodeIn
import app.fendavel.core.psnRefusalIn
import app.fendavel.phone.Lang
import app.fendavel.phone.ui.clearOfSystemBars

/**
 * Sony's sign-in in a WebView. When it reaches the redirect, the code it carries is exchanged for
 * the account id, which is returned as the result.
 */
class PsnLoginActivity : Activity() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    private lateinit var web: WebView
    private var done = false  // the redirect can be seen more than once; only the first counts

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        // Let the sign-in page use third-party cookies as well.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)
        web.webViewClient = object : WebViewClient() {
            // Returning true for the redirect keeps the WebView from loading it; every other
            // address loads normally.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                caught(request.url)

            // Also check each address as its page starts loading.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The result is ignored here; this catches redirects that shouldOverrideUrlLoading
                // did not see.
                caught(Uri.parse(url))
            }
        }
        clearOfSystemBars(web)
        setContentView(web)
        web.loadUrl(Psn.loginUrl)
    }

    /** Is this the address the sign-in ends on? If so, it is handled once. */
    private fun caught(u: Uri): Boolean {
        if (!Psn.isRedirect(u.toString())) return false
        // A repeat sighting is still claimed, so the WebView does not load it, but it is not
        // handled again.
        if (done) return true
        done = true
        web.stopLoading()
        val code = psnCodeIn(u.toString())
        if (code == null) {
            // No code: pass on the refusal the redirect carries.
            finishWith(error = psnRefusalIn(u.toString()))
            return true
        }
        // The exchange runs off the UI thread. Any exception becomes the error text, using its
        // message when it has one.
        Thread {
            val result = try {
                Pair<String?, String?>(Psn.accountId(code), null)
            } catch (e: Exception) {
                Pair<String?, String?>(null, e.message ?: e.toString())
            }
            // Finishing is posted back to the UI thread, where setResult and finish are called.
            runOnUiThread { finishWith(account = result.first, error = result.second) }
        }.start()
        return true
    }

    /** Every path out ends here: either the account, or the reason there is not one. */
    private fun finishWith(account: String? = null, error: String? = null) {
        // A non-null account wins; otherwise the error, which may be null, is the only extra.
        setResult(
            if (account != null) RESULT_OK else RESULT_CANCELED,
            Intent().apply {
                if (account != null) putExtra(EXTRA_ACCOUNT_ID, account)
                else putExtra(EXTRA_ERROR, error)
            },
        )
        finish()
    }

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ACCOUNT_ID = "account_id"
        /** Why the sign-in produced no account. */
        const val EXTRA_ERROR = "error"
    }
}
