/*
 * Setup as a signed-in user walks it: the sign-in gate, each Setup tab, the guide with About, the
 * profile menu, the reset of one section, and settings that reach the core and outlive the process.
 */
package app.fendavel.phone.setup

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.fendavel.phone.App
import app.fendavel.phone.core.Cores
import app.fendavel.phone.host.Phone
import app.fendavel.phone.read.MlKitRecognizer
import app.fendavel.phone.ui.Cfg
import app.fendavel.phone.ui.Kit
import app.fendavel.phone.ui.LoginActivity
import app.fendavel.phone.ui.SwitchRow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SetupTest {
    /** Signed in, on the bottom bar's translator tab, past its one-time age question. */
    private fun translator() = Phone().signedIn().launcher().wait(1.0)
        .tapAt(360, 1440).tap("بله، ۱۸ سال یا بیشتر دارم").wait(0.5)

    /**
     * Asserts that each text is on screen and prints the whole screen text when one is missing.
     */
    private fun shows(p: Phone, vararg texts: String) =
        p.screenText().let { s -> texts.forEach { assertTrue("no \"$it\" in\n$s", it in s) } }

    /** The config the next process reads: a fresh core on the same app storage. */
    private fun nextCore() = JSONObject(Cores.create(RuntimeEnvironment.getApplication(), MlKitRecognizer()).configJson())

    @Test
    fun aNewUserIsSentToSignIn() {
        // With servers but no sign-in, launching leaves LoginActivity on top.
        val p = Phone().servers().launcher()
        assertTrue(p.top is LoginActivity)
        shows(p, "ورود با حساب گیمفا")
    }

    @Test
    fun everySetupTabAndPlayOpenWithTheirContentAndDraw() {
        val p = translator()
        // Each tab label maps to a text that only that tab's content shows. After each check a
        // screenshot named after the tab is written under build.dir/setup.
        mapOf(
            "Source" to "Where the app reads the game's picture from", "منبع ترجمه" to "ترجمهٔ آنلاین (پیشنهادی)",
            "Show on" to "Connect a TV", "Snapshot" to "Translate the whole picture", "Translator" to "حساب گیمفا",
            "ظاهر زیرنویس" to "اندازهٔ زیرنویس", "Game profile" to "Profile in use", "Read areas" to "Show sample text",
            "Play" to "شروع ترجمه",
        ).forEach { (tab, content) -> shows(p.tap(tab), content); p.shot(File(System.getProperty("build.dir", "target"), "setup/$tab.png")) }
    }

    @Test
    fun theGuideShowsAboutEachPartAndTheProfileMenuItsPages() {
        // This bottom-bar tap opens the guide, whose About part is checked first.
        val p = Phone().signedIn().launcher().wait(1.0).tapAt(72, 1440)
        shows(p, "نسخهٔ 0.6.10", "اشتراک")
        mapOf("پشتیبانی" to "پیام به پشتیبانی", "سایر" to "خروج از برنامه").forEach { (part, c) -> shows(p.tap(part), c) }
        p.tap("راهنما")
        mapOf("PS5" to "بدون اینترنت: ترجمهٔ آفلاین", "Xbox" to "ترجمهٔ آفلاین (بستهٔ کامل)",
            "TV" to "تلویزیون: چطور کار می‌کند", "سؤال‌ها" to "دوبلهٔ فارسی").forEach { (part, c) -> shows(p.tap(part), c) }
        // A section folds open on a tap.
        shows(p.tap("ظاهر زیرنویس"), "نمونهٔ بالای صفحه")
        // The rightmost bar position opens the profile menu with its three pages.
        shows(p.tapAt(648, 1440), "پروفایل من", "لیست بازی‌ها", "خروج از حساب")
    }

    @Test
    fun resettingASectionTakesTwoTapsWithinFiveSeconds() {
        // A non-default stream_fps is set first so the reset can be seen; after a reset it reads
        // 0.
        App.core.updateConfig("""{"stream_fps":30}""")
        val p = translator()
        val reset = "بازگشت این بخش به تنظیمات پیش‌فرض"
        val sure = "مطمئنید؟ برای برگرداندن دوباره بزنید"
        // A second tap after the window only arms the button again.
        p.tap(reset).wait(5.5).tap(sure).wait(0.5)
        assertEquals(30, JSONObject(App.core.configJson()).getInt("stream_fps"))
        // This tap falls inside the window the previous tap opened, so the section resets.
        p.tap(sure).wait(1.0)
        assertEquals(0, JSONObject(App.core.configJson()).getInt("stream_fps"))
        // After the reset the button shows its first label again, disarmed.
        shows(p, reset)
    }

    @Test
    fun aLookAProfileCopyAndAnAreaSwitchedOffReachTheCoreAndOutliveTheProcess() {
        val p = translator()
        p.tap("ظاهر زیرنویس").tap("بالای صفحه") // the TV subtitle's place
        // Copying the built-in profile makes the copy the active one.
        p.tap("Game profile").tap("Make a copy")
        // The copy is the user's: the areas tab loses its lock, and an area's switch turns it off.
        assertFalse("🔒" in p.screenText())
        p.tap("Read areas")
        // Walks the view tree depth first, collecting every SwitchRow; a view without children
        // adds none.
        fun switches(v: View): List<SwitchRow> = if (v is SwitchRow) listOf(v)
            else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { switches((v as ViewGroup).getChildAt(it)) }
        // The first switch with an empty label is taken as the area switch, and clicking it turns
        // that area off.
        switches(p.top!!.window.decorView).first { (it.getChildAt(0) as TextView).text.isEmpty() }.performClick()
        // An added area is drawn on the preview in the profile's text style.
        p.tap("＋ Add read area").wait(1.0).shot(File(System.getProperty("build.dir", "target"), "setup/areas.png"))
        // nextCore reads the stored config through a new core, so the checks below see what was
        // saved, not only what App.core holds.
        val c = nextCore()
        assertEquals("top", c.getJSONObject("gamefa_look").getString("place"))
        val copy = c.getJSONArray("profiles").getJSONObject(0)
        assertEquals(copy.getString("id"), c.getString("profile"))
        assertEquals("Grand Theft Auto VI (copy)", copy.getString("name"))
        // The area is off in both the top-level areas and the copy's own list.
        assertFalse(c.getJSONArray("areas").getJSONObject(0).getBoolean("enabled"))
        assertFalse(copy.getJSONArray("areas").getJSONObject(0).getBoolean("enabled"))
    }

    @Test
    fun aSwitchReportsItsNewStateOnEachTap() {
        val got = ArrayList<Boolean>()
        // The switch starts on, so two clicks report false, then true.
        val s = SwitchRow(Kit(RuntimeEnvironment.getApplication(), true), "", true, false) { got += it }
        s.performClick(); s.performClick()
        assertEquals(listOf(false, true), got)
    }

    @Test
    fun theCoreKeepsEachPatchedKeyOverItsDefaults() {
        App.core.updateConfig("""{"theme":"light","timing_custom":{"ms":900}}""")
        // Patching timing_custom to null keeps it null rather than bringing back a default, while
        // the earlier theme stays and untouched keys such as capture_fps keep their default of 12.
        App.core.updateConfig("""{"timing_custom":null}""")
        val c = nextCore()
        assertEquals("light", c.getString("theme"))
        assertTrue(c.isNull("timing_custom"))
        assertEquals(12, c.getInt("capture_fps"))
        // A saved config that can't be read leaves the defaults standing.
        RuntimeEnvironment.getApplication().getSharedPreferences("stub-core", 0).edit().putString("config", "{").commit()
        // The unreadable saved config is ignored, so theme is back to its default, dark.
        assertEquals("dark", nextCore().getString("theme"))
    }

    @Test
    fun switchingProfilesKeepsEachOnesAreasAndDeletingACopyGoesBackToTheBuiltIn() {
        val p = Phone()
        // Cfg is loaded from the core, blocking, before any change is made.
        val cfg = Cfg(App.core).apply { set(loadBlocking()) }
        val builtIn = cfg.activeProfile()!!
        cfg.copyProfile(builtIn)
        val copy = cfg.activeProfile()!!
        // touched marks areas as changed, so the edit is kept for the active copy.
        cfg.areas().getJSONObject(0).put("enabled", false); cfg.touched("areas")
        cfg.useProfile(builtIn.optString("id"))
        // Switching back to the built-in profile shows its own areas, with the first still on.
        assertTrue(cfg.areas().getJSONObject(0).getBoolean("enabled"))
        cfg.useProfile(copy.optString("id"))
        assertFalse(cfg.areas().getJSONObject(0).getBoolean("enabled"))
        // flush writes the pending changes, and the half-second wait comes before a fresh core
        // reads them.
        cfg.deleteProfile(copy); cfg.flush(); p.wait(0.5)
        val c = nextCore()
        // With the copy deleted, no user profiles remain and the built-in profile is active again.
        assertEquals(0, c.getJSONArray("profiles").length())
        assertEquals(builtIn.optString("id"), c.getString("profile"))
    }
}
