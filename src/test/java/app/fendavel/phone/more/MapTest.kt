/*
 * Opens the map page and calls its WebView client and JavaScript bridge directly, with no page
 * script running, to check what MapPane serves and how a failed download leaves the tile count.
 */
package app.fendavel.phone.more

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.fendavel.phone.host.Phone
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class MapTest {
    /**
     * Collects every WebView under v, depth first, because the map's WebView sits somewhere inside
     * the window's view tree.
     */
    private fun webs(v: View): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webs(g.getChildAt(it)) } }.orEmpty()

    /** What the page asks of gfmap.local, answered as the WebView would have MapPane answer it. */
    private fun WebView.get(url: String) = shadowOf(this).webViewClient.shouldInterceptRequest(this, object : WebResourceRequest {
        // Only the url changes between calls; the rest describes a plain GET with no headers, and
        // the !! fails the test when the client answers null.
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })!!

    @Test
    fun mapPageOpensItsTileWithTheKeyFromTheServer() {
        val phone = Phone().signedIn().launcher().wait(1.0).tapAt(216, 1440)
        // single fails unless exactly one WebView last loaded the map page.
        val web = phone.windows().flatMap(::webs).single { shadowOf(it).lastLoadedUrl == "https://gfmap.local/index.html" }
        assertEquals("text/html", web.get("https://gfmap.local/index.html").mimeType)
        val tile = web.get("https://gfmap.local/t/gta6/8/127/127")
        // The tile must match the stub server's file at the same path byte for byte, and a
        // map_key_w entry must be stored in the app's prefs.
        assertArrayEquals(File("stubs/server/data/map/t/gta6/8/127/127").readBytes(), tile.data.readBytes())
        assertTrue(phone.app.getSharedPreferences("gamefa", 0).contains("map_key_w"))
        // Nothing else is reached: another host, or a path outside the map's.
        assertEquals(404, web.get("https://elsewhere.example/t/gta6/8/127/127").statusCode)
        // Resolved, the two ".." steps would climb out of t/gta6, so the request must be refused.
        assertEquals(404, web.get("https://gfmap.local/t/gta6/../../key").statusCode)
    }

    @Test
    fun aDownloadThatFindsTooLittleRoomKeepsTheCountOfTilesOnThePhone() {
        val phone = Phone().signedIn().launcher().wait(1.0).tapAt(216, 1440)
        val web = phone.windows().flatMap(::webs).single { shadowOf(it).lastLoadedUrl == "https://gfmap.local/index.html" }
        // Seeds a count of 40 tiles on the phone, which a download that fails must leave as it is.
        val pre = phone.app.getSharedPreferences("gamefa", 0).apply { edit().putInt("map_dl_got_gta6", 40).commit() }
        // The page's call to go on with a download larger than the phone's free room.
        val bridge = shadowOf(web).getJavascriptInterface("GfMapApp")
        val int = Int::class.javaPrimitiveType
        // The bridge's class belongs to the app, so its methods are looked up and made accessible
        // by reflection; 1 shl 30 is 1073741824.
        bridge.javaClass.getMethod("start", String::class.java, String::class.java, int, int).apply { isAccessible = true }.invoke(bridge, "gta6", "[]", 100, 1 shl 30)
        val state = bridge.javaClass.getMethod("state", String::class.java).apply { isAccessible = true }
        // Polls the state JSON until the download has stopped and reports a non-empty error.
        phone.until { JSONObject(state.invoke(bridge, "gta6") as String).let { !it.getBoolean("running") && it.getString("error").isNotEmpty() } }
        assertEquals(40, pre.getInt("map_dl_got_gta6", 0))
    }
}
