/*
 * Exercises the Xbox source in both of its modes, Microsoft's web player and the app's own player,
 * with no engine behind them. The web-player test plants a sign-in cookie and checks that signing
 * out clears it. The own-player tests expect each step to fail and show why. `grant` writes a
 * refresh token into the `xbox` preferences so that steps needing a signed-in state are reached.
 * `XboxConsole.save` gives Play a console to target. The last test drives `XboxAuth` directly: the
 * sign-in wait ending on cancel or expiry, and sign-out forgetting both the grant and the saved
 * console.
 */
package app.fendavel.phone.consoles

import android.webkit.CookieManager
import app.fendavel.core.XboxException
import app.fendavel.phone.host.Phone
import app.fendavel.phone.run.Live
import app.fendavel.phone.xbox.XboxActivity
import app.fendavel.phone.xbox.XboxAuth
import app.fendavel.phone.xbox.XboxConsole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class XboxTest {
    /** Signed in to the app, on Setup › Source › Xbox. */
    private fun xbox() =
        Phone().signedIn().launcher().tapAt(360, 1440).tap("بله، ۱۸ سال یا بیشتر دارم").tap("Xbox")

    /**
     * The label is used both to check the screen and as the target tapped to switch to the web
     * player.
     */
    private val useWeb = "\u0628\u0647\u200c\u062c\u0627\u06cc\u0634" // "Instead: …the web player"

    /** What a finished Microsoft sign-in in the app's own player leaves. */
    private fun grant() = RuntimeEnvironment.getApplication().getSharedPreferences("xbox", 0).edit().putString("refresh", "token").commit()

    @Test
    fun theWebPlayerOpensAndSignsOut() {
        val phone = xbox()
        assertTrue(phone.screenText().contains("VI Translator's player (recommended)"))
        // Choosing the web player and opening it must bring `XboxActivity` to the top.
        phone.tap("Microsoft's web player").tap("Open the Xbox player")
        assertTrue(phone.top is XboxActivity)
        // The ticket Microsoft's sign-in leaves in the player; back on Source › Xbox it shows.
        CookieManager.getInstance().setCookie("https://login.live.com", "MSPAuth=ticket")
        // Tapping PS5 and then Xbox opens the Xbox pane anew, so it reads the sign-in state after
        // the cookie was set.
        phone.back().tap("PS5").tap("Xbox").tap("Sign out of Microsoft").tap("Sign out")
        assertFalse(XboxActivity.signedIn())
        assertTrue(phone.screenText().contains("Not signed in to the Xbox player yet."))
    }

    @Test
    fun theOwnPlayerSaysWhySignInAndConsolesFailed() {
        // The one-second wait gives the code request time to fail.
        val phone = xbox().tap("Get a sign-in code").wait(1.0)
        // Without the engine no code comes: the step says why and offers the web player instead.
        val shown = phone.screenText()
        // The screen text is passed as the assertion message, so a failure shows what was actually
        // on screen.
        assertTrue(shown, shown.contains(useWeb) && !shown.contains("در حال گرفتن کد"))
        grant()
        // With the grant present, the console search is actually attempted and its failure reason
        // is shown.
        phone.tap("PS5").tap("Xbox").tap("Find my consoles").wait(1.0)
        assertTrue(phone.screenText().contains("Couldn't get your consoles: "))
        phone.tap(useWeb)
        assertTrue(phone.screenText().contains("Not signed in to the Xbox player yet."))
    }

    @Test
    fun startingTheOwnPlayerEndsWithTheReason() {
        grant()
        // A saved console gives Play a target. Resetting `Live` afterwards means the state checked
        // below comes from this run only.
        XboxConsole.save(RuntimeEnvironment.getApplication(), XboxConsole("F4001", "Living room", "XboxSeriesX", ""))
        Live.set(Live.State.IDLE, null) // no run left over from another test
        val phone = xbox().also { spanish() }.tap("Play").tap("شروع ترجمه").wait(2.0)
        assertEquals(Live.State.FAILED, Live.state)
        // Whatever reason the run failed with must be the text shown on screen.
        assertTrue(phone.screenText().contains(Live.detail!!))
    }

    @Test
    fun theSignInWaitEndsOnCancelOrExpiryAndSignOutForgetsTheGrant() {
        val ctx = RuntimeEnvironment.getApplication()
        // The expiry is a minute ahead, so in the first wait only the check returning true can end
        // it, giving `Cancelled`.
        val dc = XboxAuth.DeviceCode("d", "ABCD", "https://microsoft.com/link", 0, System.currentTimeMillis() + 60_000)
        assertEquals(XboxAuth.SignIn.Cancelled, XboxAuth.waitForSignIn(ctx, dc) { true })
        // An expiry of 0 is already past, so with the check returning false the wait ends as
        // `Failed("expired_token")`.
        assertEquals(XboxAuth.SignIn.Failed("expired_token"), XboxAuth.waitForSignIn(ctx, dc.copy(expiresAt = 0)) { false })
        grant()
        XboxConsole.save(ctx, XboxConsole("F4001", "Living room", "XboxSeriesX", ""))
        assertTrue(XboxAuth.signedIn(ctx))
        // Sign-out must drop both the stored grant and the saved console. After that, `account`
        // throws `SignedOut`.
        XboxAuth.signOut(ctx)
        assertFalse(XboxAuth.signedIn(ctx))
        assertNull(XboxConsole.saved(ctx))
        assertThrows(XboxException.SignedOut::class.java) { XboxAuth.account(ctx) }
    }
}
