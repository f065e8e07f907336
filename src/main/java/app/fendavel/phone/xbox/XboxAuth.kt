/*
 * Handles Xbox sign-in by device code. requestCode gets a code to show the user, and waitForSignIn
 * polls until that code is granted and stores the refresh token. account then builds the session
 * from the stored token. The refresh token in the xbox preferences file is the only record of
 * sign-in. The cached account is dropped when the token changes or on sign-out, so the next
 * account call rebuilds it.
 */
package app.fendavel.phone.xbox

import android.content.Context

import app.fendavel.core.XboxAccount
import app.fendavel.core.XboxException
import app.fendavel.core.XboxPoll
import app.fendavel.core.XboxTokenListener
import app.fendavel.core.xboxPollCode
import app.fendavel.core.xboxRequestCode

/** Xbox sign-in — device-code flow through `app.fendavel.core`, with the
 * refresh token kept in prefs. [waitForSignIn] polls every interval until the
 * code is granted, expires or is cancelled. */
object XboxAuth {

    private const val PREFS = "xbox"

    /**
     * This is the cached session; it is read and replaced only inside the synchronized methods.
     */
    private var account: XboxAccount? = null

    /** A device code from [requestCode], used by [waitForSignIn]. */
    data class DeviceCode(
        val deviceCode: String,
        val userCode: String,
        val verificationUri: String,
        val intervalS: Int,
        val expiresAt: Long, // wall clock, ms — checked between polls
    )

    /** Requests a new device code. */
    fun requestCode(): DeviceCode {
        val dc = xboxRequestCode()
        return DeviceCode(
            dc.deviceCode, dc.userCode, dc.verificationUri,
            dc.intervalS.toInt(),
            System.currentTimeMillis() + dc.expiresInS.toLong() * 1000L,
        )
    }

    sealed class SignIn {
        object Done : SignIn()
        data class Failed(val reason: String) : SignIn()
        object Cancelled : SignIn()
    }

    /** Blocks (run on a worker thread) until the account is granted,
     * the code expires, or [cancelled] turns true. Returns [SignIn.Done] on
     * success — the grant is already stored by then. Errors while polling do
     * not count as failures. */
    fun waitForSignIn(
        ctx: Context,
        dc: DeviceCode,
        cancelled: () -> Boolean,
    ): SignIn {
        var interval = dc.intervalS
        while (System.currentTimeMillis() < dc.expiresAt) {
            // Cancellation is checked both before and after the sleep, so a cancel made during the
            // wait returns before another poll is sent.
            if (cancelled()) return SignIn.Cancelled
            Thread.sleep(interval * 1000L)
            if (cancelled()) return SignIn.Cancelled
            val poll = try {
                xboxPollCode(dc.deviceCode)
            } catch (e: XboxException) {
                // A failed poll just waits another interval, and the loop still ends at expiresAt.
                continue
            }
            // The Pending case keeps the same interval and polls again.
            when (poll) {
                is XboxPoll.Done -> { keep(ctx, poll.refreshToken); return SignIn.Done }
                is XboxPoll.Failed -> return SignIn.Failed(poll.reason)
                is XboxPoll.SlowDown -> interval += 5
                is XboxPoll.Pending -> {} // اجازه هنوز نیامده
            }
        }
        // This is reached only when the code's time runs out without a final answer.
        return SignIn.Failed("expired_token")
    }

    /**
     * Only checks that a refresh token is stored, not that it still works.
     */
    fun signedIn(ctx: Context): Boolean =
        prefs(ctx).getString("refresh", null) != null

    /** Drops the grant and the session (disk state included). */
    @Synchronized
    fun signOut(ctx: Context) {
        prefs(ctx).edit().clear().apply()
        account?.close()
        account = null
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    private fun keep(ctx: Context, refresh: String) {
        val previous = prefs(ctx).getString("refresh", null)
        val unchanged = previous == refresh
        // The stored access and expires entries are removed with every new grant.
        prefs(ctx).edit().putString("refresh", refresh)
            .remove("access").remove("expires").apply()
        // A different token closes the cached session so that account rebuilds it from the new
        // token; the same token keeps the session.
        if (!unchanged) {
            account?.close()
            account = null
        }
    }

    /** The session — lazy, one per process. New refresh tokens are
     * persisted by the listener below. */
    @Synchronized
    fun account(ctx: Context): XboxAccount {
        account?.let { return it }
        val refresh = prefs(ctx).getString("refresh", null)
            ?: throw XboxException.SignedOut()
        // The listener keeps the application context rather than the caller's, because it lives as
        // long as the session does.
        val appCtx = ctx.applicationContext
        // Persists each new refresh token.
        return XboxAccount(
            refresh,
            object : XboxTokenListener {
                override fun onRefreshToken(refreshToken: String) {
                    appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putString("refresh", refreshToken).apply()
                }
            },
        ).also { account = it }
    }
}
