/*
 * Handles the end of a PSN sign-in. It pulls the code query parameter out of the redirect URL,
 * exchanges it for an account ID on a background thread, saves that ID and relaunches MainActivity
 * on the translator page. The companion helpers let other screens check whether the redirect
 * host's link is set to open in this app, and send the user to the settings where that choice is
 * made. onCreate always ends in finish(), whether the URL is rejected or the exchange succeeds or
 * fails.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import app.fendavel.phone.ps.Ps5
import app.fendavel.phone.ps.Psn

/**
 * Receives the PSN sign-in redirect, either as shared text or as a link
 * to [HOST], exchanges its code for the account ID and returns to the
 * main screen.
 */
class PsnReturnActivity : Activity() {

    companion object {
        const val HOST = "remoteplay.dl.playstation.net"

        /** True when the [HOST] link is selected to open in this app.
         *  Before API 31 there is no per-domain state, so it counts as
         *  approved there. */
        fun linkApproved(ctx: Context): Boolean {
            // A missing service, missing state or any exception yields false. Only
            // DOMAIN_STATE_SELECTED counts as approved, so any other state value gives false.
            if (Build.VERSION.SDK_INT < 31) return true
            return try {
                val m = ctx.getSystemService(DomainVerificationManager::class.java)
                val state = m?.getDomainVerificationUserState(ctx.packageName)
                state?.hostToStateMap?.get(HOST) == DomainVerificationUserState.DOMAIN_STATE_SELECTED
            } catch (e: Exception) { false }
        }

        /** Open this app's "open by default" settings page, or its app
         *  details page if that can't be opened. */
        fun openLinkSettings(act: Activity) {
            // If starting the open-by-default page throws, the app details page is opened instead.
            try {
                act.startActivity(Intent(
                    Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
                    Uri.parse("package:" + act.packageName)
                ))
            } catch (e: Exception) {
                act.startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + act.packageName)
                ))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The redirect URL arrives as shared text (ACTION_SEND) or as the
        // data URI of an opened link; accept either.
        val raw = when (intent?.action) {
            Intent.ACTION_SEND -> getIntent().getStringExtra(Intent.EXTRA_TEXT) ?: ""
            else -> getIntent()?.dataString ?: ""
        }
        // Example: for ...redirect?code=ab%2Fc&cid=1 the group is ab%2Fc. The value stops at &, #
        // or whitespace and is URL-decoded to ab/c before the exchange.
        val code = Regex("[?&]code=([^&#\\s]+)").find(raw)?.groupValues?.get(1)
        // The address check is a substring test, so extra shared text around the URL is accepted
        // as long as it contains the redirect address and a code.
        if (!raw.contains("https://remoteplay.dl.playstation.net/remoteplay/redirect") || code == null) {
            Toast.makeText(this, "این آدرس ورود سونی نیست. آدرس صفحهٔ آخر ورود را بفرستید.", Toast.LENGTH_LONG).show()
            finish(); return
        }
        // Cleared as soon as a valid redirect arrives and before the exchange, so it is reset even
        // when the exchange later fails.
        Ps5Link.waitingBrowser = false   // back in the app
        Toast.makeText(this, "در حال گرفتن حساب PSN…", Toast.LENGTH_SHORT).show()
        // The application context is used for the toasts, the preference write and the saved ID
        // inside the thread's callback.
        val appCtx = applicationContext
        Thread {
            // The network call runs off the main thread. Its result is packed as (account ID,
            // null) or (null, error text), so exactly one side is set.
            val acct = try { Pair(Psn.accountId(Uri.decode(code)), null as String?) }
                       catch (e: Throwable) { Pair(null, e.message ?: e.toString()) }
            runOnUiThread {
                val first = acct.first
                if (first != null) {
                    Ps5.saveAccountId(appCtx, first)
                    Toast.makeText(appCtx, "حساب PSN وصل شد. حالا VPN را خاموش کنید و PS5 را پیدا کنید.", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(appCtx, "ورود PSN کامل نشد: ${acct.second}. دوباره «Sign in to PSN» را بزنید.", Toast.LENGTH_LONG).show()
                }
                // Open the translator page whether it worked or not, so the
                // result is visible.
                appCtx.getSharedPreferences("gamefa", MODE_PRIVATE).edit().putString("nav", "translator").apply()
                // CLEAR_TOP drops any activities above an existing MainActivity in the task
                // instead of stacking a new one on top.
                startActivity(Intent(this@PsnReturnActivity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                // finish() is called inside the UI callback, so this activity stays open until the
                // exchange has completed.
                finish()
            }
        }.start()
    }
}
