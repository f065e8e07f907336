/*
 * Runs the injected Recognizer over fixed fractional screen areas of each frame and turns changed
 * text into a bounded history of lines, translated from a fixed phrase table. It also keeps
 * config, service and paired-TV records in one SharedPreferences file. A small HTTP server on
 * PAGE_PORT serves an HTML page and a JSON state to paired TVs, and admits a request only when a
 * stored, switched-on TV record carries a matching token. The instance monitor guards language,
 * lines and lastText. The separate changed monitor and the version counter let bump() wake
 * long-polling requests. startServer must run before pairTv can succeed, and stopServer closes the
 * socket so the accept loop ends.
 */
package app.fendavel.phone.core

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in core: OCR runs on the phone and "translation" is a fixed phrase
 * list. It also serves the share page that paired TVs load.
 */
@Suppress("TooManyFunctions")  // the whole core interface, flat on purpose
class StubCore(context: Context, private val recognizer: Recognizer) : Core {

    /**
     * The application context is kept, so the core outlives any Activity that created it without
     * holding on to it.
     */
    private val ctx = context.applicationContext
    /**
     * This one file holds the saved config, the chosen service and key, the advertise override and
     * the stored TV records.
     */
    private val prefs = ctx.getSharedPreferences("stub-core", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    override val name = "stand-in"

    /**
     * processFrame reads this without the lock, so volatile makes a listener set on another thread
     * visible there.
     */
    @Volatile private var listener: CoreListener? = null

    /**
     * Set by prepare or updateConfig and read under the monitor by processFrame and state().
     */
    private var language = ""
    /**
     * Lines are kept in arrival order, capped at KEEP_LINES, and guarded by this instance's
     * monitor.
     */
    private val lines = mutableListOf<Line>()
    /**
     * Ids keep increasing for the life of the instance, even after old lines are dropped.
     */
    private var nextId = 1L

    // Per area: the last text OCR read there. Only changed text becomes a
    // line, so a static frame does not flood the history with itself.
    private val lastText = HashMap<String, String>()

    override fun games() = listOf(Game("", "Grand Theft Auto VI"))
    override fun languages() = LANGUAGES

    override fun prepare(game: String, language: String) {
        // The check runs before any state changes, so an unknown code leaves the previous language
        // in place.
        if (LANGUAGES.none { it.code == language }) throw CoreException("unknown language $language")
        synchronized(this) {
            this.language = language
            // Forget the last reads so every area is translated again.
            lastText.clear()
        }
        // bump runs outside the core lock and wakes waiting share-page polls so they pick up the
        // new language.
        bump()
    }

    /**
     * For each area it computes pixel bounds, crops to grayscale, runs OCR and joins the words. It
     * records a line only when the text differs from the last read, and it returns the delay
     * before the next frame.
     */
    override fun processFrame(rgba: ByteArray, width: Int, height: Int): Long {
        // One timestamp is shared by every line produced from this frame.
        val now = System.currentTimeMillis()
        var added = false
        for (area in AREAS) {
            // For example, the subtitle area on a 1920x1080 frame gives l=230, t=864, r=1689,
            // b=1036, so w=1459 and h=172.
            val (l, t, r, b) = boundsOf(area, width, height)
            val w = r - l
            val h = b - t
            // An area under 8 px in either dimension skips OCR, and its lastText stays as it was.
            if (w < 8 || h < 8) continue

            // Recognition runs outside the lock, so a slow OCR pass does not block readers of
            // lines or the share page.
            val text = textOf(recognizer.recognize(crop(rgba, width, l, t, r, b), w, h))
            synchronized(this) {
                // Unchanged text ends only this area's block, and the loop moves on to the next
                // area.
                if (text == lastText[area.id]) return@synchronized
                lastText[area.id] = text
                // An empty read is still recorded, so the next non-empty text counts as a change
                // and state() hides the area meanwhile, but no line is added.
                if (text.isEmpty()) return@synchronized
                lines += Line(nextId++, area.id, text, translate(text, language), now)
                // Bounded history: the oldest lines go first.
                while (lines.size > KEEP_LINES) lines.removeAt(0)
                added = true
            }
        }
        // There is one bump and one listener call per frame however many areas changed, made after
        // every lock is released.
        if (added) {
            bump()
            listener?.linesChanged()
        }
        return 250L  // ~4 frames a second
    }

    /**
     * Clearing makes the same text count as new when a picture returns. state() then skips every
     * area, so the bump makes the TV bands vanish.
     */
    override fun noPicture() {
        synchronized(this) { lastText.clear() }
        bump()
    }

    /**
     * This runs under the monitor because it reads language.
     */
    override fun configJson(): String = synchronized(this) {
        val base = JSONObject()
            .put("", "")
            .put("name", "Grand Theft Auto VI")
            .put("game", "")
            .put(
                "areas",
                JSONArray(
                    AREAS.map { area ->
                        JSONObject()
                            .put("", area.id)
                            .put("name", area.id)
                            .put("enabled", true)
                            .put("", area.left)
                            .put("", area.top)
                            .put("", area.right - area.left)
                            .put("", area.bottom - area.top)
                            .put("placement", "over")
                            .put("font_scale", 1.0)
                    },
                ),
            )
            .put(
                "style",
                JSONObject()
                    .put("font_family", "Tajawal")
                    .put("font_size", 26.0)
                    .put("bold", true)
                    .put("text_color", "")
                    .put("bg_color", "")
                    .put("bg_opacity", 0.65)
                    .put("outline_color", "")
                    .put("outline_width", 0.0)
                    .put("shadow", true)
                    .put("padding", 10.0)
                    .put("radius", 10.0)
                    .put("line_height", 1.5)
                    .put("keep_colors", true),
            )
            .put("pages", JSONObject())
            .put("timing", JSONObject())

        // Flat default fields; the saved config overrides them key by key.
        val flat = JSONObject()
            .put("engine", "local")
            .put("target_lang", language)
            .put("overlays_enabled", true)
            .put("live_translations", true)
            .put("theme", "dark")
            .put("ui_lang", "")
            .put("capture_fps", 12)
            .put("preview_fps", 30)
            .put("interval_ms", 250)
            .put("stable_ms", 300)
            .put("clear_after_ms", 800)
            .put("builtins", JSONArray().put(base))
            .put("profiles", JSONArray())
            .put("profile", "")
            .put("areas", base.getJSONArray("areas"))
            .put("style", base.getJSONObject("style"))
            .put("profile_opts", JSONObject())

        // The saved config is one JSON string, and a missing key parses as an empty object.
        val saved = try {
            JSONObject(prefs.getString("config", "{}"))
        } catch (@Suppress("SwallowedException") _: Exception) {
            // Corrupt saved config: the defaults above stand.
            JSONObject()
        }
        // The override is shallow: a saved "style" replaces the whole default style object, not
        // field by field.
        for (key in saved.keys()) flat.put(key, saved.get(key))
        flat.toString()
    }

    /**
     * Merges the patch into the saved JSON at top level only. An invalid patch throws from
     * JSONObject(patch) before anything is saved.
     */
    override fun updateConfig(patch: String) = synchronized(this) {
        val current = try {
            JSONObject(prefs.getString("config", "{}"))
        } catch (@Suppress("SwallowedException") _: Exception) {
            JSONObject()
        }
        val update = JSONObject(patch)
        for (key in update.keys()) current.put(key, update.get(key))
        prefs.edit().putString("config", current.toString()).apply()
        // The new language applies to the next translation. Unlike prepare, lastText is kept, so
        // areas whose text is unchanged are not translated again.
        if (update.has("target_lang")) language = update.getString("target_lang")
    }

    override fun service(): Pair<Service, String> =
        (Service.entries.firstOrNull { it.name == prefs.getString("service", null) } ?: Service.MEMORY) to
            (prefs.getString("service_key", "") ?: "")

    override fun setService(service: Service, key: String) {
        prefs.edit().putString("service", service.name).putString("service_key", key).apply()
    }

    /**
     * takeLast returns a new list, so callers iterate it outside the lock. A negative max throws
     * IllegalArgumentException.
     */
    override fun lines(max: Int): List<Line> = synchronized(this) { lines.takeLast(max) }

    override fun setListener(listener: CoreListener?) {
        this.listener = listener
    }

    // --- the share page --------------------------------------------------

    @Volatile private var server: ServerSocket? = null
    /**
     * The cached pool runs the accept loop and one task per connection, growing as connections
     * arrive.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * This is a separate monitor from this, so long polls wait without holding the core lock that
     * processFrame needs.
     */
    private val changed = Object()
    /**
     * Incremented by every bump and sent to the page as X-State, so a poll can tell whether
     * anything changed.
     */
    @Volatile private var version = 0L

    override fun startServer(): Int = synchronized(this) {
        // A repeated call returns the port without binding again. If bind throws, server stays
        // null and the exception reaches the caller.
        if (server == null) {
            server = ServerSocket().apply {
                reuseAddress = true
                // Binds on all interfaces at the fixed port. reuseAddress lets a restart right
                // after stopServer rebind the port.
                bind(InetSocketAddress(PAGE_PORT))
            }
            pool.execute(::serve)
        }
        PAGE_PORT
    }

    override fun stopServer() {
        // The socket is taken and cleared under the lock, then closed outside it. Closing makes
        // the blocked accept in serve throw, which ends the loop.
        val dying = synchronized(this) { server.also { server = null } }
        try {
            dying?.close()
        } catch (@Suppress("SwallowedException") _: IOException) {
            // A failed shutdown has nothing left to release.
        }
    }

    override fun findTvs(): List<Tv> = TvLink.scan(ctx)

    override fun pairTv(address: String, code: String): PairResult {
        // An address TvLink cannot normalise is reported as unreachable before any other check.
        val host = TvLink.normalize(address) ?: return PairResult.UNREACHABLE
        if (server == null) return PairResult.NOT_SHARING
        val my = advertise.ifEmpty { TvLink.ownAddress(ctx)?.hostAddress?.let { "$it:$PAGE_PORT" } }
            ?: return PairResult.UNREACHABLE
        // 32 random bytes, each formatted and concatenated, make the token the TV later sends
        // back. The same token is stored with the record.
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "".format(Locale.ROOT, it) }
        val (result, tv) = TvLink.pair(host, code.trim(), my, token, deviceName())
        if (result == PairResult.OK && tv != null) {
            // An earlier record with the same non-empty id is replaced, so pairing again does not
            // duplicate a TV. Records with an empty id are never replaced.
            val kept = stored().filterNot { it.getString("") == tv.id && tv.id.isNotEmpty() }
            store(kept + JSONObject().put("", tv.id).put("name", tv.name).put("address", tv.address).put("token", token))
        }
        return result
    }

    private fun deviceName(): String {
        val setting = try {
            Settings.Global.getString(ctx.contentResolver, "device_name")
        } catch (@Suppress("SwallowedException") _: RuntimeException) {
            null
        }
        // Falls back to Build.MODEL when the setting is unset, blank or unreadable, and the result
        // is cut to 60 characters.
        return (setting?.trim()?.ifEmpty { null } ?: Build.MODEL).take(60)
    }

    var advertise: String
        get() = prefs.getString("advertise", "") ?: ""
        set(v) {
            prefs.edit().putString("advertise", v).apply()
        }

    /**
     * A missing "on" flag counts as on, the same default that handle uses for admission.
     */
    override fun pairedTvs(): List<Tv> = stored().map { Tv(it.optString(""), it.optString("name"), it.optString("address"), on = it.optBoolean("on", true)) }

    /** A TV turned off stays paired, but its page is refused until it is turned on again. */
    override fun setTvOn(id: String, on: Boolean): Boolean {
        val tvs = stored()
        val tv = tvs.firstOrNull { it.optString("") == id } ?: return false
        // The record is edited in place, then the whole list is written back.
        tv.put("on", on)
        store(tvs)
        // The bump wakes any waiting poll, and the next request from a switched-off TV then gets
        // 403.
        bump()
        return true
    }

    override fun forgetTv(id: String) {
        // An unknown id changes nothing, but the list is still rewritten and pollers are woken.
        store(stored().filterNot { it.optString("") == id })
        bump()
    }

    private fun stored(): List<JSONObject> {
        // A corrupt stored array yields an empty list rather than an exception.
        val arr = try {
            JSONArray(prefs.getString("", "[]"))
        } catch (@Suppress("SwallowedException") _: Exception) {
            JSONArray()
        }
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    private fun store(tvs: List<JSONObject>) {
        prefs.edit().putString("", JSONArray(tvs).toString()).apply()
    }

    private fun bump() {
        synchronized(changed) {
            // The increment and notifyAll share the changed monitor, so a poller cannot miss a
            // bump between its version check and its wait.
            version++
            changed.notifyAll()
        }
    }

    private fun serve() {
        while (true) {
            // server is read again on every pass, so the loop ends once stopServer has cleared it.
            val listening = server ?: return
            val socket = try {
                listening.accept()
            } catch (@Suppress("SwallowedException") _: IOException) {
                return // stopServer closed it
            }
            // Each connection runs on its own pool thread, so a one-second long poll never holds
            // up accept.
            pool.execute {
                try {
                    socket.use {
                        // The 5-second read timeout surfaces as an IOException caught below, so a
                        // silent client frees its thread.
                        it.soTimeout = 5000
                        it.tcpNoDelay = true
                        handle(it)
                    }
                } catch (@Suppress("SwallowedException") _: IOException) {
                    // A client that dies mid-request is its own problem.
                }
            }
        }
    }

    @Suppress("ReturnCount")  // each early return is one HTTP status answer
    private fun handle(client: Socket) {
        val input = BufferedInputStream(client.getInputStream())
        // Returns null only at end of stream before any byte, which closes the connection without
        // an answer.
        val request = line(input) ?: return
        // Reads until the blank line ending the headers, or end of stream.
        while (!(line(input).isNullOrEmpty())) {
            // Headers are read and ignored: authorisation is the token in
            // the query string.
        }
        val out = client.getOutputStream()
        // For example, "GET /tv.json?x=1 HTTP/1.1" splits into three parts, and the second is the
        // target.
        val parts = request.split(" ")
        if (parts.size < 2 || parts[0] != "GET") {
            out.respond(405, "text/plain", "")
            return
        }
        val path = parts[1].substringBefore('?')
        // The query is empty when the target has no '?'.
        val query = parts[1].substringAfter('?', "")

        // Admission needs a non-empty parameter value that matches the token of a stored record
        // whose "on" flag is not false.
        val allowed = query.param("").isNotEmpty() &&
            stored().any { it.optString("token") == query.param("") && it.optBoolean("on", true) }
        // Unknown paths get 404 before the token check, so their answer never depends on the
        // token.
        val known = path == "" || path == "/tv.json" || path == "/tv/forget"
        when {
            !known -> out.respond(404, "text/plain", "")
            !allowed -> out.respond(403, "text/plain", "")
            path == "" -> out.respond(200, "text/html; charset=utf-8", PAGE)
            path == "/tv/forget" -> {
                // Removes only the record whose token this request carries.
                store(stored().filterNot { it.optString("token") == query.param("") })
                out.respond(200, "application/json", "{}")
            }
            else -> {
                // Long poll: block up to a second while the reader's version
                // still matches ours.
                val have = query.param("").toLongOrNull()
                // The deadline uses elapsedRealtime, which is monotonic, so a wall-clock change
                // cannot stretch the wait.
                val deadline = SystemClock.elapsedRealtime() + 1000
                synchronized(changed) {
                    // A missing or non-numeric version skips the wait and returns the full state
                    // at once, which is how a fresh page gets its first state.
                    while (have != null && have == version &&
                        SystemClock.elapsedRealtime() < deadline
                    ) {
                        // wait releases the changed monitor until bump notifies. coerceAtLeast(1)
                        // keeps the timeout from reaching 0, which would mean wait forever.
                        changed.wait((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1))
                    }
                }
                // The version is still unchanged after the deadline, so the page gets 204 and
                // polls again.
                if (have != null && have == version) {
                    out.respond(204, "text/plain", "")
                } else {
                    // version is read before state() is built, so a bump that lands in between
                    // makes the client's next poll return at once rather than be missed.
                    val current = version
                    out.respond(200, "application/json; charset=utf-8", state().toString(), "X-State: $current\r\n")
                }
            }
        }
    }

    private fun state(): JSONObject {
        val areas = JSONArray()
        for (area in AREAS) {
            areas.put(
                JSONObject()
                    .put("", area.id)
                    .put("", area.left)
                    .put("", area.top)
                    .put("", area.right - area.left)
                    .put("", area.bottom - area.top),
            )
        }
        val shown = JSONObject()
        var rtl = false
        synchronized(this) {
            // An unknown or empty language code matches no entry, so it counts as left-to-right.
            rtl = LANGUAGES.firstOrNull { it.code == language }?.rtl ?: false
            for (area in AREAS) {
                // The latest line for the area is found by scanning from the end of the history.
                val latest = lines.lastOrNull { it.areaId == area.id } ?: continue
                // Empty means the area's last read found nothing: the band
                // must vanish.
                if (lastText[area.id].isNullOrEmpty()) continue
                // An empty translation falls back to the original text.
                shown.put(area.id, latest.translated.ifEmpty { latest.original })
            }
        }
        return JSONObject()
            .put("build", BUILD)
            .put("overlays", true)
            .put("lang", language)
            .put("rtl", rtl)
            .put("areas", areas)
            .put("shown", shown)
    }

    /**
     * Edges are fractions of the frame, with left < right and top < bottom.
     */
    data class Area(val id: String, val left: Float, val top: Float, val right: Float, val bottom: Float)

    companion object {
        const val PAGE_PORT = 8791
        private const val KEEP_LINES = 200

        /** The screen regions OCR reads, as fractions of the frame. */
        val AREAS = listOf(
            Area("subtitle", 0.12f, 0.80f, 0.88f, 0.96f),
            Area("help", 0.02f, 0.03f, 0.36f, 0.24f),
        )

        /**
         * The value is random per process start. The page compares it on each state and reloads
         * when it changes.
         */
        private val BUILD = SecureRandom().nextLong().toString(16)

        /**
         * The third field marks right-to-left scripts and feeds the rtl flag in state().
         */
        val LANGUAGES = listOf(
            Language("", "", true),
            Language("", "Español", false),
            Language("", "Português (Brasil)", false),
            Language("", "Français", false),
            Language("", "Deutsch", false),
            Language("", "Italiano", false),
            Language("", "", false),
            Language("", "", false),
            Language("", "Polski", false),
            Language("", "", false),
            Language("", "Nederlands", false),
            Language("", "Bahasa Indonesia", false),
            Language("", "Tiếng Việt", false),
            Language("", "", false),
            Language("", "", false),
            Language("", "", true),
            Language("", "", true),
            Language("", "", false),
            Language("", "", false),
            Language("zh-Hans", "", false),
        )

        /** The stand-in "translator": a fixed phrase list per language. */
        private val PHRASES = mapOf(
            "" to
                mapOf(
                    "let's go" to "هيا بنا",
                    "get in the car" to "اركب السيارة",
                    "go to the marker" to "اذهب إلى العلامة",
                    "follow him" to "",
                    "watch out" to "",
                ),
        )

        fun translate(text: String, language: String): String {
            // Text is lowercased and trimmed before lookup. A miss yields the code in brackets
            // plus the text, e.g. "de" and "Hello" give "[de] Hello".
            val norm = text.lowercase().trim().trimEnd(*charArrayOf())
            return PHRASES[language]?.get(norm) ?: "[$language] $text"
        }

        fun boundsOf(a: Area, w: Int, h: Int): IntArray {
            // coerceIn keeps left and top inside the frame and forces right > left and bottom >
            // top, so every crop is at least 1x1 pixel.
            val l = (a.left * w).toInt().coerceIn(0, w - 1)
            val t = (a.top * h).toInt().coerceIn(0, h - 1)
            val r = (a.right * w).toInt().coerceIn(l + 1, w)
            val b = (a.bottom * h).toInt().coerceIn(t + 1, h)
            return intArrayOf(l, t, r, b)
        }

        /** RGBA framebuffer crop → a tightly packed grayscale RGBA [Recognizer] input. */
        fun crop(rgba: ByteArray, width: Int, l: Int, t: Int, r: Int, b: Int): ByteArray {
            // The output has 4 bytes for every pixel of the cropped rectangle, packed with no row
            // padding.
            val gray = ByteArray((r - l) * (b - t) * 4)
            var i = 0
            for (y in t until b) {
                // This is the byte offset of the crop's first pixel in source row y.
                var src = (y * width + l) * 4
                for (x in l until r) {
                    // The weights 77+150+29 sum to 256, so shr 8 divides by 256. For example, RGB
                    // (100,200,50) gives 39150>>8 = 152.
                    val v = ((((rgba[src].toInt() and 0xff) * 77) + ((rgba[src + 1].toInt() and 0xff) * 150) + ((rgba[src + 2].toInt() and 0xff) * 29)) shr 8).toByte()
                    gray[i++] = v
                    gray[i++] = v
                    gray[i++] = v
                    // -1 as a byte is 0xFF.
                    gray[i++] = -1 // opaque alpha
                    src += 4
                }
            }
            return gray
        }

        /** Words joined line by line, each line left to right. */
        fun textOf(words: List<Word>): String = words.groupBy { it.line }
            .toSortedMap()
            .values
            .joinToString(" ") { row -> row.sortedBy { it.left }.joinToString(" ") { w -> w.text } }
            .replace(Regex(""), " ")
            .trim()

        /**
         * Returns the URL-decoded value of the first pair whose name matches. A missing name, a
         * pair with no '=' or an undecodable value all give an empty string.
         */
        private fun String.param(name: String): String = split(*charArrayOf())
            .firstOrNull { it.substringBefore('=') == name }
            ?.substringAfter('=', "")
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault("") }
            ?: ""

        /**
         * Reads one byte at a time, and ISO-8859-1 maps each byte to one char. CR bytes are
         * dropped, and a line over 8192 bytes throws IOException, ending the connection.
         */
        private fun line(input: InputStream): String? {
            val buf = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b < 0) return if (buf.size() == 0) null else buf.toString("ISO-8859-1")
                if (b == '\n'.code) return buf.toString("ISO-8859-1")
                if (b != '\r'.code) buf.write(b)
                if (buf.size() > 8192) throw IOException("line too long")
            }
        }

        private fun OutputStream.respond(status: Int, type: String, body: String, extra: String = "") {
            // Content-Length counts these encoded bytes, not chars: a 3-letter non-ASCII word can
            // take 6 bytes.
            val bytes = body.toByteArray()
            val text = when (status) {
                200 -> ""
                204 -> "No Content"
                403 -> "Forbidden"
                405 -> "Method Not Allowed"
                else -> "Not Found"
            }
            write(
                buildString {
                    append("HTTP/1.1 $status $text\r\n")
                    append("Content-Type: $type\r\n")
                    append("Content-Length: ${bytes.size}\r\n")
                    // extra is inserted verbatim, so it must end with its own CRLF, as the X-State
                    // header does.
                    append(extra)
                    append("Cache-Control: no-store\r\n")
                    append("X-Content-Type-Options: nosniff\r\n")
                    // Each socket serves exactly one request, and the client sees the end of the
                    // body when the socket closes.
                    append("Connection: close\r\n\r\n")
                }.toByteArray(Charsets.ISO_8859_1),
            )
            write(bytes)
            flush()
        }

        /**
         * The share page a paired TV loads. Overlays are fixed fractions of
         * the screen; the page long-polls tv.json for the shown text.
         */
        private val PAGE = """
            <!doctype html>
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
            <title>VI Translator</title>
            <style>
            html,body{margin:0;height:100%;background:transparent;overflow:hidden;font-family:sans-serif}
            .band{position:fixed;display:flex;align-items:center;justify-content:center}
            .box{background:rgba(0,0,0,.72);color:#fff;border-radius:.3em;padding:.15em .5em;text-align:center;
             font-size:calc(100vh/1080*40);line-height:1.35;text-shadow:0 0 .1em #000}
            </style></head><body><div id="a"></div>
            <script>
            const key=new URLSearchParams(location.search).get("t")||"";let v="",build=null;const el=document.getElementById("a");
            function alive(){if(window.VITTV)window.VITTV.alive();try{if(window.parent!==window)window.parent.postMessage({vit:"alive"},"*")}catch(e){}}
            function draw(s){el.innerHTML="";if(!s||s.overlays===false)return;for(const a of s.areas){const t=s.shown[a.id];if(!t)continue;
             const b=document.createElement("div");b.className="band";Object.assign(b.style,{left:a.x*100+"vw",top:a.y*100+"vh",width:a.w*100+"vw",height:a.h*100+"vh"});
             const x=document.createElement("div");x.className="box";x.dir=s.rtl?"rtl":"ltr";x.textContent=t;b.appendChild(x);el.appendChild(b)}}
            const timed=(p,ms)=>Promise.race([p,new Promise((_,n)=>setTimeout(()=>n(new Error("no answer")),ms))]);
            async function poll(){let w=0;try{const r=await timed(fetch("tv.json?t="+encodeURIComponent(key)+"&h="+encodeURIComponent(v),{cache:"no-store"}),6000);alive();
             if(r.status===200){const s=await timed(r.json(),6000);v=r.headers.get("X-State")||"";const re=build!==null&&s.build!==build;build=s.build;draw(s);if(re)location.reload()}
             else if(r.status!==204){draw(null);v="";w=2000}}catch(e){draw(null);v="";w=1000}setTimeout(poll,w)}
            poll();
            </script></body></html>
        """.trimIndent()
    }
}
