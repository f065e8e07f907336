/*
 * Resets each Setup section twice over: the first tap only asks for confirmation, the second
 * resets the section, and only the subtitle looks section drops the sub_size pref.
 */
package app.fendavel.phone.more

import app.fendavel.phone.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class ResetTest {
    @Test
    fun eachSectionResetsOnASecondTap() {
        // After the tap, the age question is answered before the sections can be reached.
        val phone = Phone().signedIn().launcher().wait(1.0).tapAt(360, 1440).tap("بله، ۱۸ سال یا بیشتر دارم")
        val prefs = phone.app.getSharedPreferences("gamefa", 0)
        for (tab in listOf("Source", "Show on", "ظاهر زیرنویس", "Game profile", "Read areas")) {
            // The pref is set again each round, so every reset starts with it present.
            prefs.edit().putString("sub_size", "l").commit()
            // Clearing the toasts makes each round's count start at zero.
            ShadowToast.reset()
            phone.tap(tab).tap("بازگشت این بخش به تنظیمات پیش‌فرض").wait(1.0)
            assertEquals(0, ShadowToast.shownToastCount())
            phone.tap("مطمئنید؟ برای برگرداندن دوباره بزنید").wait(1.0)
            // The tab name is the assertion message, so a failure names the section.
            assertEquals(tab, "این بخش به تنظیمات پیش‌فرض برگشت.", ShadowToast.getTextOfLatestToast())
            // The looks section's reset takes the phone's subtitle size back; the others leave it.
            assertEquals(tab, tab != "ظاهر زیرنویس", prefs.contains("sub_size"))
        }
        // After the last reset, no confirmation prompt is left on screen.
        assertFalse(phone.screenText().contains("مطمئنید؟"))
    }
}
