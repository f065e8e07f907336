package app.fendavel.phone.account

import app.fendavel.phone.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubServer

/** The guide tab's support and poll parts, and what the app shows when the user comes back to it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class GuideTest {
    @Test
    fun supportGetsTheMessageAndItsAnswerShowsInTheHistory() {
        val p = Phone().signedIn().launcher().tapAt(72, 1440).wait(1.0).tap("پشتیبانی")
            .type("زیرنویس روی تلویزیون دیر می‌آید").tap("ارسال به پشتیبانی").until { shows("✓ ارسال شد") }
        val r = StubServer.reports().last()
        assertEquals("support" to "زیرنویس روی تلویزیون دیر می‌آید", r.getString("kind") to r.getString("message"))
        // The confirmation quotes the tracking id the server gave the report, so the screen and
        // the server must agree.
        p.until { shows("پیام شما رسید ✓ کد پیگیری: ${r.getString("id")}") }
        StubServer.answer(r.getString("id"), "در نسخهٔ بعد درست می‌شود.")
        // `until` retries, because the answer reaches the history only after the app fetches it.
        p.tap("باشه").tap("تاریخچهٔ جواب‌های پشتیبانی").until { screenText().contains("در نسخهٔ بعد درست می‌شود.") }
    }

    @Test
    fun theVoteIsCountedAndTheResultsShow() {
        val p = Phone().signedIn().launcher().tapAt(72, 1440).wait(1.0).tap("نظرسنجی").until { shows("GTA VI") }
        p.tap("GTA VI").tap("رأی می‌دهم").until { shows("GTA VI  (رأی شما)  ·  100٪") }
        // The vote is stored under the signed-in member, keyed by the option's id rather than its
        // label.
        assertEquals("gta6", StubServer.votes()["sara_k"])
    }

    @Test
    fun backInTheAppTheNoticeBarAndSupportsAnswerShow() {
        val p = Phone().signedIn("reza_gamer").launcher().tapAt(72, 1440).wait(1.0).tap("پشتیبانی")
            .type("صدای بازی قطع می‌شود").tap("ارسال به پشتیبانی").until { shows("✓ ارسال شد") }.tap("باشه")
        StubServer.answer(StubServer.reports().last().getString("id"), "کابل صدا را عوض کنید.")
        // `away` sends the app to the background and brings it back. The notice bar and the
        // support answer are expected to show on that return.
        p.away().until { shows("سرور آزمایشی روی همین دستگاه اجرا می‌شود.") && screenText().contains("کابل صدا را عوض کنید.") }
    }
}
