/*
 * Runs the UI's network work on a shared pool of three background threads and always hands results
 * back on the main thread through one Handler. post sends a JSON body to a route under BASE with a
 * token header and reports the HTTP status, or NO_NET or LATE, which failText turns into a message
 * for the user. get fetches JSON from any absolute URL and reports failures of Gtr URLs to Gtr.
 * picture loads bitmaps into ImageViews through a shared LruCache. All three can be called from
 * the main thread because none of them does network work on it.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import app.fendavel.phone.Gtr
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors

object Api {
    const val NO_NET = 0      // couldn't connect at all (no internet)
    const val LATE = -1       // connected but the server answered slowly — NOT "no internet"
    private const val BASE = "https://site.example/wp-json/gfapp/v1/msg/"
    /**
     * Three threads limit how many requests and image loads run at once; any further tasks wait in
     * the pool's queue.
     */
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    /**
     * The cache is sized by entry count, not bytes: LruCache's default sizeOf counts each bitmap
     * as 1, so up to 60 bitmaps stay in memory whatever their size.
     */
    private val pics = LruCache<String, Bitmap>(60)

    fun failText(code: Int) =
        if (code == LATE) "سایت نمونه دیر جواب داد (اینترنت شما وصل است). چند ثانیه بعد دوباره امتحان کنید."
        else "به سایت نمونه وصل نشد. اینترنت را بررسی کنید؛ اگر VPN یا پراکسی روشن است، یک بار خاموشش کنید و دوباره امتحان کنید."

    /** POST JSON to /msg/<route>. Calls back on the UI thread: done(httpCode, json|null),
     *  where httpCode is the real status code, or NO_NET / LATE. readMs is the read timeout. */
    fun post(act: Activity, route: String, body: JSONObject, readMs: Int = 15000,
             done: (Int, JSONObject?) -> Unit) {
        // The token is read on the calling thread before the task is queued.
        val token = Gamefa.token(act)
        pool.execute {
            var code = 0
            var json: JSONObject? = null
            try {
                (URL(BASE + route).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = 10000; readTimeout = readMs
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("X-Gfapp-Token", token)
                    outputStream.use { it.write(body.toString().toByteArray()) }
                    // Reading responseCode sends the request; for statuses of 400 and up the body
                    // comes on errorStream, which is why the stream is chosen by code.
                    code = responseCode
                    val text = (if (code >= 400) errorStream else inputStream)
                        ?.bufferedReader()?.use { it.readText() } ?: ""
                    // An empty or unparsable body gives null json, while code still holds the real
                    // status.
                    json = try { JSONObject(text) } catch (_: Exception) { null }
                    disconnect()
                }
            } catch (e: SocketTimeoutException) {
                // read timed out = slow server (connected). connect timeout = no internet.
                code = if (code == 0 && e.message?.contains("connect", true) == true) NO_NET else LATE
            } catch (_: Exception) { code = NO_NET }
            // The callback is dropped if the activity is finishing, so done never runs against a
            // closing screen.
            main.post { if (!act.isFinishing) done(code, json) }
        }
    }

    /** GET an absolute URL → callback on UI thread. Failures of requests to the
     *  Gtr server are reported to Gtr. */
    fun get(url: String, done: (JSONObject?) -> Unit) {
        pool.execute {
            val json: JSONObject? = try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 8000; c.readTimeout = 8000
                val code = c.responseCode
                // A 5xx from a Gtr URL is reported and its body is not read; any other non-200
                // code just gives null.
                if (code >= 500 && url.startsWith(Gtr.url)) Gtr.failed()
                val text = if (code == 200) c.inputStream.bufferedReader().use { it.readText() } else ""
                c.disconnect()
                // For example, a 404 leaves text empty and the callback gets null; a 200 with
                // invalid JSON throws into the catch below and also gives null.
                if (text.isEmpty()) null else JSONObject(text)
            } catch (_: Exception) {
                if (url.startsWith(Gtr.url)) Gtr.failed(); null
            }
            main.post { done(json) }
        }
    }

    /** Lazy-load an image into an ImageView (with an in-memory cache). */
    fun picture(url: String, into: ImageView) {
        // The tag records which URL the view currently wants; if a recycled view is given another
        // URL, an empty one included, the check in the posted callback discards this load's result.
        into.tag = url
        if (url.isEmpty()) return
        pics.get(url)?.let { into.setImageBitmap(it); return }
        pool.execute {
            val bmp = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) { null }
            // A failed decode is neither cached nor shown, so the view keeps its previous image
            // and the next call tries again.
            if (bmp != null) { pics.put(url, bmp)
                main.post { if (into.tag == url) into.setImageBitmap(bmp) } }
        }
    }
}
