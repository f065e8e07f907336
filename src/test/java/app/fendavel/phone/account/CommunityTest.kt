package app.fendavel.phone.account

import android.graphics.Bitmap
import android.widget.ImageView
import app.fendavel.phone.host.Phone
import app.fendavel.phone.ui.Api
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/** Account summary, messages and groups, opened from the profile tab's menu (its rows are icons). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class CommunityTest {
    /**
     * Appends `route` to the messages endpoint, so an empty route reads the member's summary. The
     * `!!` fails the test outright when the answer is not JSON, for example on an error page.
     */
    private fun site(route: String, user: String, body: JSONObject = JSONObject()) =
        call("https://site.example/wp-json/gfapp/v1/msg/$route", body, StubServer.tokenFor(user)).second!!

    /** reza_gamer writes to sara_k, the stand-in's first member. */
    private fun rezaWrites(text: String) = site("new", "reza_gamer", JSONObject().put("to", 1).put("text", text))

    @Test
    fun theAccountSummaryPutsTheUnreadCountOnTheProfileIcon() {
        val p = Phone().signedIn()
        rezaWrites("شب بازی داریم؟")
        // The count comes from the server as the recipient sees it, as text, so it can be matched
        // against whole screen lines. For example, a count of 1 must appear as a line reading just
        // "1".
        val unread = site("", "sara_k").getInt("unread").toString()
        p.launcher().tapAt(648, 1440).wait(1.0)
        // On the profile icon and on the menu's messages row.
        assertEquals(2, p.screenText().lines().count { it == unread })
    }

    @Test
    fun messagesListOpenReplyAndNew() {
        val p = Phone().signedIn()
        rezaWrites("قرار امشب ساعت چند؟")
        // `until` polls the screen, so the test waits for the planted message to load instead of
        // using a fixed delay.
        p.launcher().tapAt(648, 1440).wait(1.0).tapAt(360, 544).until { shows("قرار امشب ساعت چند؟") }
        p.tap("رضا").until { shows("مسدود کردن") }.type("ساعت نه").tap("ارسال").until { shows("ساعت نه") }
        p.back().tap("+ پیام جدید").until { shows("رضا") }.tap("رضا").type("راستی، زیرنویس هم روشن است").tap("ارسال")
            .until { shows("راستی، زیرنویس هم روشن است") }
        // Thread 0 of the writer's list is taken as the conversation just used; its excerpt should
        // be the newest message.
        val thread = site("list", "reza_gamer").getJSONArray("threads").getJSONObject(0)
        assertEquals("راستی، زیرنویس هم روشن است", thread.getString("excerpt"))
        // The reply and the new message were both sent from the phone, so the writer should have 2
        // unread.
        assertEquals(2, thread.getInt("unread"))
    }

    @Test
    fun groupsListOpenJoinAndWrite() {
        val p = Phone().signedIn().launcher().tapAt(648, 1440).wait(1.0).tapAt(360, 748).wait(1.0)
        p.tap("همهٔ گروه‌ها").until { shows("طرفداران GTA") }.tap("طرفداران GTA").until { shows("عضو شدن") }
        p.tap("عضو شدن").until { shows("خروج از گروه") }.type("کسی مأموریت اول را رد کرده؟").tap("انتشار")
        p.until { shows("کسی مأموریت اول را رد کرده؟") }
        // After joining, the group page should count exactly one member, written in Persian
        // digits.
        assertTrue(p.screenText().contains("۱ عضو"))
    }

    @Test
    fun aRowReboundToAnItemWithNoPictureDropsTheEarlierItemsLateLoad() {
        val p = Phone()
        // A 4×4 PNG, which is the smallest body that still decodes as a real picture.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val gate = CountDownLatch(1)
        // Port 0 lets the system pick a free port. The handler blocks on `gate`, so the first load
        // is still in flight when the row is rebound.
        val host = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/a.png") { x -> gate.await(); x.sendResponseHeaders(200, png.size.toLong()); x.responseBody.use { it.write(png) } }
            start()
        }
        try {
            val url = "http://localhost:${host.address.port}/a.png"
            val row = ImageView(p.app)
            Api.picture(url, row)
            // Rebinding the same view to an empty URL must cancel its claim on the earlier load.
            Api.picture("", row)
            gate.countDown()
            // A fresh view gets the picture at once only from the cache, which the load fills before it posts.
            p.until { ImageView(p.app).also { Api.picture(url, it) }.drawable != null }.wait(0.2)
            // The late answer for the old URL must leave the rebound row without a drawable.
            assertNull(row.drawable)
        } finally { host.stop(0) }
    }
}
