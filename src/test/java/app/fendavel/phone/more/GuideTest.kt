/*
 * Walks the app's More part as a user would: it sets the cache size, clears the cache while
 * keeping the downloaded map, exits the app, and opens the changelog.
 */
package app.fendavel.phone.more

import app.fendavel.phone.host.Phone
import app.fendavel.phone.run.Storage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class GuideTest {
    @Test
    fun morePartSetsTheCacheSizeClearsItButTheDownloadedMapAndExits() {
        // The qualifiers make the screen 720 by 1520 pixels at xhdpi's factor of 2, so y 1440 lies
        // 80 pixels above the bottom edge.
        val phone = Phone().signedIn().launcher().wait(1.0).tapAt(72, 1440).tap("سایر")
        phone.tap("اندازهٔ حافظهٔ موقت").tap("۲۰۰ مگابایت").shows("اندازهٔ حافظهٔ موقت: ۲۰۰ مگابایت ›")
        // The choice on screen must reach Storage, read back in megabytes.
        assertEquals(200, Storage.budgetMb(phone.app))
        val junk = File(phone.app.cacheDir, "page").apply { writeText("x") }
        // A tile under cacheDir/map, counted as downloaded by the pref below, is what the clear
        // must spare.
        val tile = File(phone.app.cacheDir, "map/t/gta6/8/127/127.gfm").apply { parentFile!!.mkdirs(); writeText("x") }
        phone.app.getSharedPreferences("gamefa", 0).edit().putInt("map_dl_got_gta6", 1).commit()
        phone.tap("پاک کردن حافظهٔ موقت").tap("پاک کن").shows("پاک شد ✓ حافظهٔ استفاده‌شده:")
        assertFalse(junk.exists())
        assertTrue(tile.exists())
        phone.tap("خروج از برنامه").tap("خروج").wait(3.0)
        // Robolectric records the process kill, and top is null only once every activity has
        // finished and settle has removed it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertTrue(phone.top == null)
    }

    @Test
    fun changelogListsThisVersion() {
        // The running version must be marked as the user's own in the changelog.
        Phone().signedIn().launcher().wait(1.0).tapAt(72, 1440).tap("تغییرات نسخه‌های مختلف")
            .shows("نسخهٔ 0.6.10 (نسخهٔ شما)")
    }
}
