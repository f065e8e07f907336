package app.fendavel.phone.account

import app.fendavel.phone.host.Phone
import app.fendavel.phone.ui.Gamefa
import app.fendavel.phone.ui.LoginActivity
import app.fendavel.phone.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SignInTest {
    @Test
    fun signInWithThePhonesCodeAfterAWrongOne() {
        val p = Phone().servers().launcher().tap("ورود با حساب گیمفا").type("09121112233").tap("ادامه").wait(1.0)
            .tap("ورود با کد پیامکی").wait(1.0)
        val code = StubServer.lastCode("09121112233")!!
        // The wrong code is picked so that it always differs from the real one: 111111 is used
        // only if the real code is 000000.
        p.type(if (code == "000000") "111111" else "000000").tap("تأیید").until { screenText().contains("کد درست نیست.") }
        p.type(code).tap("تأیید").until { top is MainActivity }
        // A signed-in token is `gfa_` followed by 48 lowercase hex characters.
        assertTrue(Regex("gfa_[0-9a-f]{48}").matches(Gamefa.token(p.app)))
    }

    @Test
    fun theTokenCheckAtStartSignsOutOnlyATokenTheSiteRefuses() {
        // Gamefa.check runs once a process; each start below plays a new process.
        val checked = Gamefa::class.java.getDeclaredField("checked").apply { isAccessible = true }
        // Clearing the static field makes the next launch repeat the token check, as a new process
        // would.
        checked.setBoolean(null, false)
        val p = Phone().signedIn().launcher().wait(2.0)
        assertTrue(p.top is MainActivity)
        checked.setBoolean(null, false)
        Gamefa.save(p.app, "gfa_" + "0".repeat(48), "sara_k")   // a token the site has since revoked
        p.launcher().until { top is LoginActivity }
        assertEquals("", Gamefa.token(p.app))
        assertEquals("ورود شما دیگر معتبر نیست؛ دوباره وارد شوید.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutFromTheTranslatorTabAndFromAboutEndsTheSessionOnTheSite() {
        // Each lambda is one logout path and is run as an extension on a freshly signed-in phone.
        val translatorTab: Phone.() -> Unit = {
            tapAt(360, 1440).tap("بله، ۱۸ سال یا بیشتر دارم").tap("Translator").tap("خروج از حساب").tap("خروج")
        }
        val about: Phone.() -> Unit = { tapAt(72, 1440).wait(1.0).tap("سایر").tap("خروج از حساب اروند").tap("خروج از حساب") }
        for (logout in listOf(translatorTab, about)) {
            val p = Phone().signedIn().launcher().wait(1.0)
            val token = Gamefa.token(p.app)
            p.logout()
            p.until { top is LoginActivity && shows("ورود با حساب گیمفا") }
            assertEquals("", Gamefa.token(p.app))
            // Logout on the site may lag behind the local sign-out, so the server is polled until
            // the old token gets 403.
            p.until { call("https://app.primary.example/me?key=$token").first == 403 }
        }
    }
}
