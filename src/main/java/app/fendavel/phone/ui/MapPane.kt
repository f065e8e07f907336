/*
 * Serves a map web page inside a WebView, and answers every request to one private host
 * in-process. Bundled assets come from the APK. Paths under t/, f/ and i/ come from the server,
 * are kept on disk as encrypted packs, and are decrypted with AES-GCM only when answered. The key
 * lives in memory, is stored wrapped in preferences, or is requested from the server; a failed
 * decrypt clears both copies so the next call asks again. A background prefetch warms one game's
 * tiles, and a JavaScript bridge runs a bulk download whose progress sits in companion fields that
 * its state snapshot reads.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.fendavel.phone.Gtr
import app.fendavel.phone.run.DevKey
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The interactive map page. Its assets are bundled in the APK; tiles and other
 * remote files are fetched on demand from the server, each request carrying the
 * Gamefa key and the device id. The disk cache keeps the encrypted packs only;
 * they are decrypted just before being handed to the WebView.
 */
class MapPane(private val ctx: Activity) {

    /**
     * Companion state is shared by every MapPane instance, so the key and a running download
     * outlive the pane that started them.
     */
    companion object {
        private const val TAG = "Map"
        private const val HOST = "gfmap.local"
        // Root tile (zoom, x, y) per game that the background prefetch expands from.
        private val ROOTS = mapOf(
            "gta6" to Triple(8, 127, 127),
        )
        /**
         * Must match the whole path: one of t, f or i, a 2–12 character game name, then 1–48
         * lowercase letters, digits, dots, slashes or hyphens; for example "t/gta6/8/127/127"
         * passes.
         */
        private val PATH = Regex("[tfi]/[a-z0-9]{2,12}/[a-z0-9./-]{1,48}")
        /**
         * Read and written only under synchronized(Companion), in key() and open().
         */
        @Volatile private var mapKey: ByteArray? = null

        private const val PRE_ZOOM = 13          // last zoom the background prefetch covers
        private const val PRE_VERSION = 1        // prefetch marker stored per game

        /**
         * The download fields below are set by start() and read by state(); dlGame stays at the
         * last game started after the run ends.
         */
        @Volatile private var dlRunning = false
        @Volatile private var dlStop = false
        @Volatile private var dlGame = ""
        @Volatile private var dlError = ""
        @Volatile private var dlTotal = 0
        private val dlGot = AtomicInteger()
    }

    /** Lets the page handle Back first; [done] gets true when the page consumed it. */
    fun back(done: (Boolean) -> Unit) {
        // evaluateJavascript hands back a JSON-encoded result, so only a literal true counts; an
        // undefined gfBack yields "null" and done(false).
        web.evaluateJavascript("window.gfBack && window.gfBack()") { v -> done(v == "true") }
    }

    private fun makeWeb(): WebView {
        val wv = WebView(ctx)
        wv.setBackgroundColor(Color.parseColor("#0e1116"))
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // The WebView's HTTP cache is bypassed; remote answers also carry Cache-Control:
            // no-store.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        wv.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(v: WebView, req: WebResourceRequest): WebResourceResponse? {
                val u = req.url
                // Any other host gets an empty 404 with no network request, so the page can only
                // reach what this class serves.
                if (u.host != HOST && !u.host.orEmpty().endsWith(".$HOST")) return empty(404)
                if (u.path == "/done") return done(u.encodedQuery ?: "")
                return answer(u.path ?: "/")
            }
            // Returning true cancels navigation to any foreign host; the private host loads
            // normally and is intercepted above.
            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean =
                req.url.host != HOST && !req.url.host.orEmpty().endsWith(".$HOST")
        }
        // Exposed to the page as window.GfMapApp.
        wv.addJavascriptInterface(MapDownloadBridge(), "GfMapApp")
        // This URL is answered by answer("/index.html"), which maps it to the bundled asset
        // map/index.html.
        wv.loadUrl("https://$HOST/index.html")
        // The prefetch is started once per WebView creation; prefetch() itself returns early when
        // the per-game marker is already stored.
        prefetch("gta6")
        return wv
    }

    val web: WebView by lazy { makeWeb() }

    /**
     * Forwards the page's query to the server with the stored token prepended as key. An empty
     * token, or a query that already contains "key=", is refused with 403.
     */
    private fun done(query: String): WebResourceResponse {
        val t = Gamefa.token(ctx)
        if (t.isEmpty() || query.contains("key=")) return empty(403)
        return try {  // any failure answers 503
            val conn = URL("${Gtr.url}/map/done?key=${
                URLEncoder.encode(t, "UTF-8")}&$query"
            ).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 12000
            val code = conn.responseCode
            // errorStream can be null for some failures, in which case the body is empty.
            val body = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes() } ?: ByteArray(0)
            conn.disconnect()
            // The server's status passes through unchanged, but the reason phrase is only "OK" for
            // 200.
            WebResourceResponse("application/json", "utf-8", code,
                if (code == 200) "OK" else "Error", mapOf("Cache-Control" to "no-store"),
                ByteArrayInputStream(body))
        } catch (_: Exception) { empty(503) }
    }

    private fun answer(path: String): WebResourceResponse {
        val p = path.trimStart('/')
        // Only these three prefixes go to the network. Everything else is an APK asset.
        if (p.startsWith("t/") || p.startsWith("f/") || p.startsWith("i/")) return remote(p)
        // For example, "/" becomes "map/index.html", "/app.js" becomes "map/app.js", and
        // "/fonts/a.ttf" stays "fonts/a.ttf" at the asset root.
        val asset = if (p.startsWith("fonts/")) p else "map/${p.ifEmpty { "index.html" }}"
        if (asset.contains("..")) return empty(404)
        return try {
            // A charset is given only for text types; binary assets get none.
            WebResourceResponse(mime(asset),
                if (asset.endsWith(".html") || asset.endsWith(".js") || asset.endsWith(".css")) "utf-8" else null,
                ctx.assets.open(asset))
        } catch (_: Exception) { empty(404) }
    }

    private fun remote(p: String): WebResourceResponse {
        // Nothing outside PATH reaches the cache or the server.
        if (!PATH.matches(p) || p.contains("..")) return empty(404)
        // Cache layout mirrors the path, so "t/gta6/8/127/127" becomes
        // cacheDir/map/t/gta6/8/127/127.gfm, with .none as its missing-tile marker.
        val cache = File(ctx.cacheDir, "map/$p.gfm")
        val none = File(ctx.cacheDir, "map/$p.none")
        // A tile the server had no copy of is not asked for again for three days.
        if (none.exists() && p.startsWith("t/")) {
            // 3 × 86,400,000 ms is three days. After that the marker is deleted and the tile is
            // asked for again.
            if (System.currentTimeMillis() - none.lastModified() < 3L * 86400000L)
                return empty(404)
            none.delete()
        }
        // f/ files are asked for live first; otherwise the disk cache answers, and
        // non-tile files older than an hour are refreshed in the background.
        val hit = if (p.startsWith("f/")) fetch(p, quick = true).second else null
        // If the live f/ fetch fails, hit is null and the disk cache, or a normal fetch, answers
        // instead.
        val body: ByteArray = hit ?: run {
            if (cache.exists()) {
                val b = cache.readBytes()
                if (!p.startsWith("t/") && !p.startsWith("i/")
                    && System.currentTimeMillis() - cache.lastModified() > 3600000L)
                    // The refresh only rewrites the cached pack, so the new copy is served on a
                    // later request.
                    Thread { fetch(p) }.start()   // never blocks the current answer
                b
            } else {
                val (code, cold) = fetch(p)
                // A failed fetch gives status 0, which empty() turns into 502.
                cold ?: return empty(code)
            }
        }
        // A pack that will not open is deleted and fetched once more. open() has already dropped
        // the key by then, so key() fetches it again.
        val opened = open(p, body) ?: run {
            // Without a key the pack can't be judged, so it is kept for a later request.
            if (key() == null) return empty(503)
            cache.delete()  // stale/corrupt pack: refetch fresh once
            val (code, cold) = fetch(p)
            // If the fresh pack also fails, the answer is 409.
            open(p, cold ?: return empty(code)) ?: return empty(409)
        }
        // Tiles and i/ files are always served as JPEG, whatever their name.
        return WebResourceResponse(
            if (p.startsWith("t/") || p.startsWith("i/")) "image/jpeg" else mime(p), null,
            ByteArrayInputStream(opened)
        ).also { it.responseHeaders = mapOf("Cache-Control" to "no-store") }
    }

    /** Live fetch from the server. Returns (status, pack) and stores a fetched pack
     * in the disk cache; a 404 on a tile leaves a .none marker. Without a device id
     * the status comes from [DevKey.mapCode]; a failed request gives 0. */
    private fun fetch(p: String, quick: Boolean = false, tries: Int = 0): Pair<Int, ByteArray?> {
        val cache = File(ctx.cacheDir, "map/$p.gfm")
        val none = File(ctx.cacheDir, "map/$p.none")
        val t = Gamefa.token(ctx)
        // Without a device id no request is made, and the status comes from DevKey.mapCode().
        val dev = DevKey.idNow(ctx, t) ?: return DevKey.mapCode() to null
        val conn = URL("${Gtr.url}/map/$p").openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = if (quick) 5000 else 15000
            conn.readTimeout = if (quick) 10000 else 30000
            conn.setRequestProperty("X-Gtr-Key", t)
            conn.setRequestProperty("X-Gtr-Dev", dev)
            val code = conn.responseCode
            // 429: back off and retry, up to four times.
            if (code == 429 && tries < 4) {
                conn.errorStream?.close()
                // Back-off is 600, 1200, 1800 and then 2400 ms. A fifth 429 falls through and is
                // returned as 429.
                Thread.sleep(600L * (tries + 1))
                return fetch(p, quick, tries + 1)
            }
            if (code == 404 && p.startsWith("t/")) {
                // The marker is empty; only its modification time is read by remote().
                none.parentFile?.mkdirs(); none.writeBytes(ByteArray(0))
            }
            // 409: the device id is stale; forget it and retry once.
            if (code == 409) {
                DevKey.forget(ctx)
                conn.errorStream?.close()
                // The retry passes tries = 4, so it gets no further 429 or 409 retries.
                if (tries < 4) return fetch(p, quick, 4)
            }
            if (code != 200) { conn.errorStream?.close(); return code to null }
            val bytes = conn.inputStream.use { it.readBytes() }
            cache.parentFile?.mkdirs()
            // The pack is written to a .tmp file and then renamed, so the .gfm file is only ever
            // replaced by a complete pack.
            File(cache.path + ".tmp").also { it.writeBytes(bytes) }.renameTo(cache)
            200 to bytes
        } catch (e: Exception) {
            Log.w(TAG, "map $p", e)
            conn.disconnect()
            // 0 means no HTTP status was obtained.
            0 to null
        }
    }

    /** One background warm per game of the tiles from the root zoom up to [PRE_ZOOM]. */
    private fun prefetch(game: String) {
        val roots = ROOTS[game] ?: return
        val (zoom, qx, qy) = roots
        val pre = ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE)
        // Once the stored marker reaches PRE_VERSION, the prefetch is skipped; drop() removes it.
        if (pre.getInt("map_pre_$game", 0) >= PRE_VERSION) return
        Thread {
            Thread.sleep(3000)
            val list = mutableListOf<String>()
            for (z in zoom..PRE_ZOOM) {
                // k = 2^(z − zoom), the number of child tiles per side. From root (8,127,127): z =
                // 9 gives x and y 254..255 (4 tiles), z = 13 gives 4064..4095 (1024 tiles). That
                // is 1365 tiles in all.
                val k = 1 shl (z - zoom)
                for (x in qx * k until (qx + 1) * k)
                    for (y in qy * k until (qy + 1) * k)
                        list.add("t/$game/$z/$x/$y")
            }
            // Only tiles not yet on disk (or known missing) are fetched.
            val todo = list.filter { p ->
                val f = File(ctx.cacheDir, "map/$p.gfm")
                val n = File(ctx.cacheDir, "map/$p.none")
                !f.exists() && !n.exists()
            }
            // After 20 failures the queued tasks return without a request. A 404 is not a failure.
            val fails = AtomicInteger()
            // Three workers, each pausing 80 ms after a request.
            val pool = Executors.newFixedThreadPool(3)
            todo.forEach { p ->
                pool.execute {
                    if (fails.get() >= 20) return@execute
                    val code = fetch(p).first
                    if (code != 200 && code != 404) fails.incrementAndGet()
                    Thread.sleep(80)                 // pace the requests
                }
            }
            pool.shutdown()
            // Waits at most 30 minutes. The marker check below runs either way.
            pool.awaitTermination(30, TimeUnit.MINUTES)
            // The marker is set only when no fetch failed, so a failed run is
            // repeated on the next open.
            if (fails.get() == 0) pre.edit().putInt("map_pre_$game", PRE_VERSION).apply()
        }.apply { isDaemon = true }.start()
    }

    /** GFM1 pack: "GFM1" magic, 12-byte GCM IV at offset 4, ciphertext from
     * offset 16, AAD = the path. AES-GCM with the key from [key]. On a failed
     * decrypt the cached and stored key are dropped. */
    private fun open(p: String, b: ByteArray): ByteArray? {
        // 32 bytes is the smallest valid pack: 4 magic bytes, a 12-byte IV and a 16-byte tag.
        if (b.size < 32 || String(b, 0, 4) != "GFM1") return null
        val k = key() ?: return null
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"),
                    GCMParameterSpec(128, b, 4, 12))
                // The path is bound as AAD, so a pack cached under one path won't decrypt as
                // another.
                updateAAD(p.toByteArray())
                doFinal(b, 16, b.size - 16)
            }
        } catch (_: Exception) {
            // Clearing both copies makes the next key() call ask the server.
            synchronized(Companion) { mapKey = null }
            ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).edit()
                .remove("map_key_w").apply()
            null
        }
    }

    /** The map key: from memory, else unwrapped from the stored wrapped copy,
     * else requested from the server and stored wrapped. */
    private fun key(): ByteArray? {
        // The whole lookup is under the lock, so threads that were waiting reuse mapKey once one
        // of them has set it.
        synchronized(Companion) {
            mapKey?.let { return it }
            val pre = ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE)
            // A stored copy that fails to decode or unwrap is removed, and the lookup falls
            // through to the server.
            pre.getString("map_key_w", null)?.let { w ->
                try { return DevKey.unwrap(Base64.decode(w, 0)).also { mapKey = it } }
                catch (_: Exception) { pre.edit().remove("map_key_w").apply() }
            }
            val t = Gamefa.token(ctx)
            val dev = DevKey.idNow(ctx, t) ?: return null
            val conn = URL("${Gtr.url}/map/key").openConnection() as HttpURLConnection
            return try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 15000; conn.readTimeout = 20000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use {
                    // The request body is {"key": token, "dev": device id}.
                    it.write(JSONObject().put("key", t).put("dev", dev)
                        .toString().toByteArray())
                }
                // A 409 drops the device id, as fetch() does, and the call returns null.
                if (conn.responseCode == 409) DevKey.forget(ctx)
                if (conn.responseCode != 200) return null
                // The Base64 wrapped key comes in field "k". Only this wrapped string is written
                // to preferences.
                val w = JSONObject(conn.inputStream.bufferedReader()
                    .use { it.readText() }).optString("k")
                val keyBytes = DevKey.unwrap(Base64.decode(w, 0))
                mapKey = keyBytes
                pre.edit().putString("map_key_w", w).apply()
                keyBytes
            } catch (e: Exception) {
                Log.w(TAG, "map key", e)
                null
            } finally { conn.disconnect() }
        }
    }

    /**
     * Unknown extensions get application/octet-stream.
     */
    private fun mime(n: String) = when {
        n.endsWith(".html") -> "text/html"
        n.endsWith(".js") -> "application/javascript"
        n.endsWith(".css") -> "text/css"
        n.endsWith(".json") -> "application/json"
        n.endsWith(".png") -> "image/png"
        n.endsWith(".ttf") -> "font/ttf"
        else -> "application/octet-stream"
    }

    /** status<200 / >=600 is rejected by WebResourceResponse.setStatusCodeAndReasonPhrase,
     * so such a status degrades to 502. */
    private fun empty(code: Int) = WebResourceResponse(
        "text/plain", null, ByteArrayInputStream(ByteArray(0))
    ).also {
        // For example, fetch()'s 0 becomes 502, while 404 and 503 pass as they are.
        val c = if (code in 200..599) code else 502
        it.setStatusCodeAndReasonPhrase(c, if (c == 200) "OK" else "Error")
    }

    /** JavaScript bridge for the offline map download. */
    private inner class MapDownloadBridge {
        /**
         * zooms is a JSON array of [z, x0, x1, y0, y1] rows with inclusive ranges. total and mb
         * come from the page and are trusted for progress and the space check.
         */
        @JavascriptInterface
        fun start(game: String, zooms: String, total: Int, mb: Int) {
            // The game name goes into file paths, so it must be 2–12 lowercase letters or digits.
            if (!game.matches(Regex("[a-z0-9]{2,12}"))) return
            // The check and the set share one lock, so a second start() while a download runs does
            // nothing.
            synchronized(Companion) {
                if (dlRunning) return
                dlRunning = true; dlStop = false; dlGame = game; dlTotal = total; dlError = ""
                dlGot.set(0)
            }
            Thread {
                val pre = ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE)
                // The stored count becomes at least 1 as soon as a download starts, even if no
                // tile lands.
                pre.edit().putInt("map_dl_got_$game", pre.getInt("map_dl_got_$game", 0).coerceAtLeast(1)).apply()
                try {
                    // Free space in MB. The download needs mb + 100 MB, otherwise it stops with an
                    // error message.
                    val free = ctx.cacheDir.usableSpace / (1024 * 1024)
                    // return@Thread still runs the finally block, which saves the count and clears
                    // dlRunning.
                    if (free < mb + 100) { dlError = "جای خالی گوشی کافی نیست (حدود ${mb + 100} مگابایت لازم است)."; return@Thread }
                    val list = mutableListOf<String>()
                    val plan = JSONArray(zooms)
                    for (pi in 0 until plan.length()) {
                        val pr = plan.getJSONArray(pi)
                        val z = pr.getInt(0)
                        // Rows with a zoom outside 0..20 are skipped.
                        if (z < 0 || z > 20) continue
                        // For example, [10, 508, 509, 510, 511] gives x 508..509 and y 510..511,
                        // which is 4 tiles.
                        for (x in pr.getInt(1)..pr.getInt(2))
                            for (y in pr.getInt(3)..pr.getInt(4)) {
                                val p = "t/$game/$z/$x/$y"
                                // Tiles already on disk (or known missing) count as done
                                // without a request.
                                if (File(ctx.cacheDir, "map/$p.gfm").exists()
                                    || File(ctx.cacheDir, "map/$p.none").exists()) dlGot.incrementAndGet()
                                else list.add(p)
                            }
                    }
                    // Any success resets fails to 0, so only about 30 failures in a row, each
                    // followed by a 1 s pause, end the run.
                    val fails = AtomicInteger()
                    val pool = Executors.newFixedThreadPool(4)
                    for (p in list) pool.execute {
                        // stop() takes effect per tile: queued tasks return without a request once
                        // dlStop is set.
                        if (dlStop || fails.get() >= 30) return@execute
                        val code = fetch(p).first
                        if (code == 200 || code == 404) { dlGot.incrementAndGet(); fails.set(0) }
                        else { fails.incrementAndGet(); Thread.sleep(1000) }
                    }
                    pool.shutdown()
                    pool.awaitTermination(6, TimeUnit.HOURS)
                    // done is stored as got ≥ total. Tiles that were already cached count toward
                    // got.
                    val g = dlGot.get()
                    pre.edit().putInt("map_dl_got_$game", g).putInt("map_dl_total_$game", total)
                        .putBoolean("map_dl_done_$game", g >= total).apply()
                    if (fails.get() >= 30)
                        dlError = "دانلود قطع شد (اینترنت یا سرور). دوباره «ادامهٔ دانلود» را بزنید."
                } catch (e: Exception) {
                    Log.w(TAG, "map dl", e)
                    dlError = "دانلود قطع شد. دوباره امتحان کنید."
                } finally {
                    // Persist the count on every exit, so what already landed is kept.
                    pre.edit().putInt("map_dl_got_$game", maxOf(dlGot.get(), pre.getInt("map_dl_got_$game", 0)))
                        .putInt("map_dl_total_$game", total).apply()
                    dlRunning = false
                }
            }.apply { isDaemon = true }.start()
        }

        /**
         * The flag is cleared only by the next start().
         */
        @JavascriptInterface fun stop() { dlStop = true }

        /** Remove one game's deep pack from the cache, to give the space back. */
        @JavascriptInterface fun drop(game: String) {
            if (!game.matches(Regex("[a-z0-9]{2,12}"))) return
            // A game whose download is running can't be dropped.
            if (dlRunning && dlGame == game) return
            Thread {
                // Deletes every cached tile and .none marker of the game, prefetched ones
                // included. Removing map_pre_ makes the next pane's prefetch run again, while
                // map_dl_total_ is kept.
                File(ctx.cacheDir, "map/t/$game").deleteRecursively()
                ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).edit()
                    .remove("map_dl_got_$game").remove("map_dl_done_$game")
                    .remove("map_pre_$game").apply()
                synchronized(Companion) { if (dlGame == game && !dlRunning) dlGame = "" }
            }.start()
        }

        /** Snapshot of the download state for one game, as JSON. */
        @JavascriptInterface
        fun state(game: String): String {
            // live means this game is the one last started; otherwise the stored values answer.
            synchronized(Companion) {
            val live = dlGame == game
            return JSONObject().apply {
                put("running", live && dlRunning)
                // A running or just-finished download reports its live counter; any other game
                // reports the count saved in preferences.
                put("got", if (live) dlGot.get()
                    else ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getInt("map_dl_got_$game", 0))
                put("total", if (live) dlTotal
                    else ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getInt("map_dl_total_$game", 0))
                put("done", ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE).getBoolean("map_dl_done_$game", false))
                put("error", if (live) dlError else "")
                // Free cache space in MB, for the page's space check.
                put("free", ctx.cacheDir.usableSpace / (1024 * 1024))
            }.toString()
            }
        }
    }
}
