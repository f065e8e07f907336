package app.fendavel.phone.more

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import app.fendavel.phone.App
import app.fendavel.phone.consoles.spanish
import app.fendavel.phone.host.GamePicture
import app.fendavel.phone.host.Phone
import app.fendavel.phone.host.UsbHost
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SnapshotTest {
    @Test
    fun snapshotAsksTheCoreForTheRunsPictureAndKeepsItsSettings() {
        System.setProperty("vit.uvc.image", GamePicture.write(File(System.getProperty("build.dir", "target"), "snap/card.jpg").absoluteFile, "Get in the car").path)
        val phone = Phone()
        shadowOf(phone.app).grantPermissions(POST_NOTIFICATIONS, CAMERA, RECORD_AUDIO)
        // With no run there is no picture to translate; the changed settings must then reach the
        // core's config, and optBoolean's true default keeps a missing snap_save from passing.
        phone.signedIn().launcher().wait(1.0).tapAt(360, 1440).tap("بله، ۱۸ سال یا بیشتر دارم").tap("Snapshot")
            .tap("Translate the whole picture").shows("Could not translate the picture: No picture yet")
            .tap("The picture, blurred").tap("A solid colour").tap("هر عکس در گالری گوشی هم ذخیره شود")
            .until(5.0) { JSONObject(App.core.configJson()).let { it.optString("snap_style") == "solid" && !it.optBoolean("snap_save", true) } }
        // With a card run going, the run's last picture goes to the core, which has no snapshot yet.
        spanish()
        // Access is allowed before plugging, so the app's USB request is granted.
        UsbHost.allow = true
        UsbHost.plug()
        phone.tap("Source").tap("Capture card").wait().tap("Allow USB access").tap("Play").tap("شروع ترجمه")
            .until(30.0) { App.reader?.last != null }
        phone.tap("Close").tap("Setup").tap("Snapshot").tap("Translate the whole picture")
            .shows("Could not translate the picture: Not in the phone app yet: coming with an update.")
        // The run is stopped before the card goes, so the driver sees it removed while idle.
        phone.tap("Play").tap("توقف ترجمه")
        UsbHost.unplug()
    }
}
