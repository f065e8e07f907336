package app.fendavel.phone.more

import app.fendavel.phone.App
import app.fendavel.phone.host.Phone
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class SnapshotTest {
    @Test
    fun snapshotWithoutARunSaysSoAndKeepsItsSettings() {
        Phone().signedIn().launcher().wait(1.0).tapAt(360, 1440).tap("بله، ۱۸ سال یا بیشتر دارم").tap("Snapshot")
            .tap("Translate the whole picture").shows("Could not translate the picture: No picture yet")
            .tap("The picture, blurred").tap("A solid colour").tap("هر عکس در گالری گوشی هم ذخیره شود")
            .until { JSONObject(App.core.configJson()).let { it.optString("snap_style") == "solid" && !it.optBoolean("snap_save", true) } }
    }
}
