package app.fendavel.phone.account

import app.fendavel.phone.host.Phone
import app.fendavel.phone.ui.Shell
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The update feed (dl/app.json) and the minimum version (dl/min.json), changed in a copy of the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class UpdateTest {
    @Test
    fun aNewerVersionOnTheFeedIsOfferedInAboutAndOnTheBanner() = withData({
        File(it, "dl/app.json").writeText("""{"version": "0.7.0", "url": "https://app.primary.example/dl/Gamefa-0.7.0.apk"}""")
    }) {
        val p = Phone().signedIn().launcher().tapAt(72, 1440).until { shows("نسخهٔ تازه آماده است: 0.7.0") && shows("دریافت نسخهٔ 0.7.0") }
        // Automatic updates off, so coming back only announces it.
        p.tap("به‌روزرسانی خودکار").away().until { shows("نسخهٔ تازهٔ برنامه آمده: 0.7.0") }
    }

    @Test
    fun aMinimumAboveThisVersionBlocksTheAppAndBackClosesIt() = withData({
        File(it, "dl/min.json").writeText("""{"android": "0.7.0", "msg": ""}""")
    }) {
        assertFalse(Shell.newer("0.6.9", "0.6.10"))   // numbers, not text, are compared
        val p = Phone().signedIn().launcher().until { shows("به‌روزرسانی لازم است") }
        assertNull(p.back().top)
    }
}
