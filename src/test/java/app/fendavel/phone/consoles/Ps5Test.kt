package app.fendavel.phone.consoles

import android.content.Intent
import android.net.Uri
import app.fendavel.phone.App
import app.fendavel.phone.host.Phone
import app.fendavel.phone.ps.Ps5
import app.fendavel.phone.ps.Psn
import app.fendavel.phone.run.Live
import app.fendavel.phone.run.TranslateService
import app.fendavel.phone.ui.MainActivity
import app.fendavel.phone.ui.Ps5Link
import app.fendavel.phone.ui.PsnReturnActivity
import app.fendavel.phone.ui.Setup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The translator's language set to one the stand-in core prepares, as choosing "Español" does. */
internal fun spanish() = App.core.updateConfig(JSONObject().put("target_lang", App.core.languages().first { it.name == "Español" }.code).toString())

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Ps5Test {
    private val noRemotePlay = "PS Remote Play isn't in this build of the app."

    @Test
    fun withoutRemotePlayTheSourceAndTheRunSaySo() {
        Live.set(Live.State.IDLE, null) // no run left over from another test
        val phone = Phone().signedIn().launcher().tapAt(360, 1440).tap("بله، ۱۸ سال یا بیشتر دارم").tap("PS5")
        assertTrue(phone.screenText().contains(noRemotePlay))
        // Play › Start stops at the pairing check first; a run started past it ends on the same reason.
        phone.tap("Play").tap("شروع ترجمه")
        assertTrue(phone.screenText().contains("هنوز به PS5 وصل نشده‌اید"))
        spanish()
        TranslateService.start(phone.top!!, TranslateService.Source.PS5)
        phone.wait(1.0)
        assertEquals(Live.State.FAILED to noRemotePlay, Live.state to Live.detail)
    }

    @Test
    fun aPingTimeoutAndThePhonesPortInUseGetTheirOwnAdvice() {
        // "ping" asks for no PIN: a timeout is a network fault, in the message and the fix steps alike.
        assertFalse("رمز ورود حساب" in Setup.explain("ping timeout"))
        assertFalse("رمز ورود حساب" in Setup.fixSteps("ping timeout", "ps5"))
        // The port held by another app on the phone, as the message says, not another Remote Play.
        assertTrue(Setup.fixSteps("bind: Address already in use (os error 98)", "ps5").startsWith("۱) یک برنامهٔ دیگر روی گوشی"))
    }

    @Test
    fun aSignInLinkSentToTheAppIsExchangedOrTurnedAway() {
        val phone = Phone().signedIn().launcher()
        val psn = PsnReturnActivity::class.java
        phone.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://remoteplay.dl.playstation.net/other")).setClass(phone.app, psn))
        assertEquals("این آدرس ورود سونی نیست. آدرس صفحهٔ آخر ورود را بفرستید.", ShadowToast.getTextOfLatestToast())
        Ps5Link.waitingBrowser = true
        phone.launch(Intent(Intent.ACTION_SEND).setType("text/plain").setClass(phone.app, psn).putExtra(Intent.EXTRA_TEXT,
            "Signed in: https://remoteplay.dl.playstation.net/remoteplay/redirect?code=ab%2Fc&cid=1")).wait(1.0)
        // The exchange is the engine's: without it the app says so, and the translator tab opens either way.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("ورود PSN کامل نشد: "))
        assertFalse(Ps5Link.waitingBrowser)
        assertEquals("translator", phone.app.getSharedPreferences("gamefa", 0).getString("nav", null))
        assertTrue(phone.top is MainActivity)
        assertEquals("", Ps5.accountId(phone.app))
    }

    @Test
    fun accountIdsAddressesAndABadAccountBeforeLinking() {
        assertEquals("AQAAAAAAAAA=", Psn.accountIdOf(" 1 "))
        // The id the stand-in server looks up for Ali_Gamer98.
        assertTrue(Ps5Link.validAccount(Psn.accountIdOf("4620311877912004163")))
        assertFalse(Ps5Link.validAccount("AQAAAAAAAAAA"))
        assertThrows(NumberFormatException::class.java) { Psn.accountIdOf("-1") }
        assertTrue(Ps5Link.validAddress(" 192.168.1.20 "))
        assertFalse(Ps5Link.validAddress("192.168.1.256"))
        // An account id that isn't 8 bytes ends the link at once, before any console is asked.
        var got: Ps5.LinkResult? = null
        assertNull(Ps5.register("192.168.1.20", "AQAA", 12345678, {}) { r, c -> got = r; assertNull(c) })
        assertEquals(Ps5.LinkResult.ACCOUNT, got)
    }
}
