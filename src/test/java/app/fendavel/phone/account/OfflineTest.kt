package app.fendavel.phone.account

import app.fendavel.phone.host.Phone
import app.fendavel.phone.run.Offline
import app.fendavel.phone.ui.Gamefa
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The local translation relay (Offline.start) and the full offline pack on the translation-source tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class OfflineTest {
    @Test
    fun theRelayAnswersFromTheSyncedPackAndAsksThePackServerForTheRest() {
        val p = Phone().signedIn().until { Offline.size >= 8 }   // the pack synced at sign-in
        // The engine's request, as its libre engine sends it to libre_url.
        val q = JSONObject().put("q", JSONArray(listOf("Get in the car.", "Take cover!"))).put("source", "en")
            .put("target", "fa").put("api_key", Gamefa.token(p.app))
        val out = call(Offline.URL_LOCAL + "/translate", q).second!!.getJSONArray("translatedText")
        assertEquals(listOf("سوار ماشین شو.", "پناه بگیر!"), List(out.length()) { out.getString(it) })
        // Only the line the pack lacks was asked of the pack server.
        assertEquals(listOf("Take cover!"), Offline.lastAsks.filter { it == "Get in the car." || it == "Take cover!" })
    }

    private fun Phone.offlineCard() =
        launcher().tapAt(360, 1440).tap("بله، ۱۸ سال یا بیشتر دارم").tap("منبع ترجمه").tap("ترجمهٔ آفلاین")

    @Test
    fun theFullPackIsFetchedAndRemoved() = withData({
        // Over a megabyte on the phone: the app offers removal from 1 MB up.
        val f = File(it, "pack/full/gta6-fa.json")
        val o = JSONObject(f.readText())
        // An older wording of a line the synced pack holds.
        o.getJSONArray("lines").getJSONArray(0).put(1, "سوار شو.")
        repeat(12_000) { n -> o.getJSONArray("lines").put(JSONArray(listOf("Radio call $n: all units respond.", "تماس رادیویی $n: همهٔ واحدها پاسخ دهند."))) }
        f.writeText(o.toString())
    }) {
        val p = Phone().signedIn().offlineCard().until { screenText().contains("نسخهٔ کامل آفلاین (نسخهٔ 2) روی گوشی است ✓ (12014 جمله، 1 مگابایت)") }
        // The synced pack is newer: the full pack doesn't replace its line.
        val q = JSONObject().put("q", JSONArray(listOf("Get in the car."))).put("source", "en").put("target", "fa").put("api_key", Gamefa.token(p.app))
        assertEquals("سوار ماشین شو.", call(Offline.URL_LOCAL + "/translate", q).second!!.getJSONArray("translatedText").getString(0))
        p.tap("ترجمهٔ آنلاین (پیشنهادی)").tap("حذف نسخهٔ کامل آفلاین")
        assertEquals(0, Offline.fullLines)
        assertFalse(p.screenText().contains("حذف نسخهٔ کامل آفلاین"))
    }

    @Test
    fun aRefusedFullPackShowsTheServersReason() = withData({ File(it, "pack/full").deleteRecursively() }) {
        Phone().signedIn().offlineCard().until { shows("⚠ بستهٔ کامل این بازی هنوز آماده نیست.") }
    }
}
