/*
 * Runs the Play tab on a Robolectric phone: a start with no source, a capture card's picture read
 * over USB until stop, and the failures the core and the card report. GamePicture writes the
 * picture file the card serves, and a test overwrites it to change what is read. Live.watch
 * records the run's states, while Dub.tried and the core's lines show what was read and spoken.
 */
package app.fendavel.phone.play

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import app.fendavel.phone.App
import app.fendavel.phone.card.UsbCards
import app.fendavel.phone.core.StubCore
import app.fendavel.phone.host.GamePicture
import app.fendavel.phone.host.Phone
import app.fendavel.phone.host.UsbHost
import app.fendavel.phone.run.Dub
import app.fendavel.phone.run.Live
import app.fendavel.phone.ui.CardText
import app.fendavel.phone.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class PlayTest {
    /**
     * This is the picture file the card serves, under the build.dir property or else target.
     */
    private val card = File(System.getProperty("build.dir", "target"), "play/card.jpg").absoluteFile

    /** Signed in, on the translator tab, with the permissions the user already allowed. */
    private fun translator(vararg allowed: String): Phone {
        val phone = Phone()
        // Notifications are always granted, plus the given permissions, before the app starts, so
        // it finds them already allowed.
        shadowOf(phone.app).grantPermissions(POST_NOTIFICATIONS, *allowed)
        return phone.signedIn().launcher().tapAt(360, 1440).tap("بله، ۱۸ سال یا بیشتر دارم")
    }

    /** Español, as the Translator tab's language choice sets it: the stand-in core can't prepare the default (fa). */
    private fun spanish() = App.core.updateConfig(JSONObject().put("target_lang", StubCore.LANGUAGES.first { it.name == "Español" }.code).toString())

    /**
     * The screen text loses its spaces before the check, so needles are written without them, e.g.
     * "Followme".
     */
    private fun Phone.shows(text: String) = screenText().replace(" ", "").contains(text)

    @Test
    fun startWithNoSourceSaysWhyAndLeadsToSource() {
        val phone = translator().tap("Play").tap("شروع ترجمه")
        assertTrue(phone.screenText().contains("اول در «راه‌اندازی» › «منبع» انتخاب کنید بازی از کجا خوانده شود"))
        phone.tap("Source")
        assertTrue(phone.screenText().contains("Where the app reads the game's picture from"))
    }

    @Test
    fun theCardIsReadOntoTheBlackScreenUntilStop() {
        UsbHost.allow = true
        // The vit.uvc.image property names the picture file the card shows.
        System.setProperty("vit.uvc.image", GamePicture.write(card, "Follow me").path)
        val phone = translator(CAMERA, RECORD_AUDIO).tap("Capture card")
        UsbHost.plug()
        phone.wait().tap("Allow USB access")
        assertTrue(phone.screenText().contains("over USB, and the app may use it"))
        // Spanish is set only after the card is allowed; with the default language a start fails,
        // as the last test shows.
        spanish()
        val seen = ArrayList<Live.State>()
        // Every state change is recorded; the distinct sequence is checked once the run has
        // stopped.
        val watcher = object : Live.Watcher { override fun changed() { seen += Live.state } }
        Live.watch(watcher)
        val dubbed = Dub.tried
        phone.tap("Play").tap("دوبله هم پخش شود").tap("شروع ترجمه").until(60.0) { phone.shows("Followme") }
        // Overwriting the same file changes the card's picture mid-run.
        GamePicture.write(card, "Watch out")
        phone.until(60.0) { phone.shows("Watchout") }
        // Frames of the same picture keep coming, but each subtitle is read once.
        assertEquals(2, App.core.lines(30).size)
        // Dubbing is on too: the fresh lines were sent to be spoken.
        assertTrue(Dub.tried > dubbed)
        phone.tap("جمله‌های قبلی")
        // The history lists each read line followed by its translated form, in the order read.
        assertTrue(phone.shows("Followme\n[]Followme\nWatchout\n[]Watchout"))
        // Stepping back through the two read lines shows the counter as 1 / 2.
        phone.tapAt(360, 60).tap("‹")
        assertTrue(phone.screenText().contains("1 / 2"))
        UsbHost.unplug()
        phone.wait(1.0)
        assertTrue(phone.screenText().contains("The capture card was unplugged: plug it in again to go on."))
        phone.tap("Close").tap("توقف ترجمه")
        Live.unwatch(watcher)
        assertEquals(listOf(Live.State.STARTING, Live.State.READING, Live.State.ENDED), seen.distinct())
        // Stopping also clears App.reader.
        assertNull(App.reader)
    }

    @Test
    fun startSaysWhyTheCoreOrTheCardCantReadAndAttachOpensTheApp() {
        // There is no card on USB, and the language is still the default fa, so the first start
        // fails in the core.
        UsbHost.unplug()
        val phone = translator(CAMERA, RECORD_AUDIO).tap("Capture card").tap("Play").tap("شروع ترجمه")
        phone.until(60.0) { Live.state == Live.State.FAILED }
        assertTrue(phone.screenText().contains("unknown language fa"))
        spanish()
        // No card as a camera for 4 s, and none on USB either.
        phone.tap("Close").tap("شروع ترجمه").wait(5.0)
        // The second start, with Spanish set, fails on the card instead, once the camera search is
        // over.
        assertEquals(Live.State.FAILED, Live.state)
        assertTrue(phone.screenText().contains(CardText.failure(UsbCards.Status(UsbCards.Kind.NOTHING))))
        UsbHost.plug()
        val open = UsbHost.attach()!!
        assertEquals(MainActivity::class.java.name, open.component?.className)
        // Plugging in makes attach return an intent for MainActivity that brings an existing copy
        // to the front rather than stacking a new one.
        assertTrue(open.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        UsbHost.unplug()
    }
}
