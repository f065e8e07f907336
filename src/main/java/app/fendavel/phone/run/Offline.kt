package app.fendavel.phone.run

import android.content.Context
import android.util.JsonReader
import android.util.JsonWriter
import android.util.Log
import app.fendavel.phone.ui.Gamefa
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream

/**
 * Translated lines are served from an HTTP server bound to 127.0.0.1 only, so it is
 * reachable from no other device. The pack of lines is kept in filesDir and refreshed
 * in the background every 30 minutes. Lines missing from the pack are translated
 * remotely once and then kept in memory.
 */
object Offline {

    private const val TAG = "Offline"
    const val PORT = 8794
    const val URL_LOCAL = "http://127.0.0.1:$PORT"

    /** Dubbed speech for the lines we translate (MP4/AAC, one file per line). */
    val AUDIO = listOf("https://play.packhost.example/gtr/audio/", "https://app.packhost.example/audio/")

    @Volatile private var started = false
    private lateinit var file: File
    private lateinit var audioDir: File
    private val lines = ConcurrentHashMap<String, String>()
    /** Keys of the synced pack, whose lines a full pack does not replace. */
    private val synced = ConcurrentHashMap.newKeySet<String>()
    private val audio = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var version = ""
    private val pool = Executors.newCachedThreadPool()

    val size: Int get() = lines.size

    fun start(ctx: Context) {
        if (started) return; started = true
        file = File(ctx.filesDir, "pack-gta6-fa.json")
        audioDir = File(ctx.filesDir, "audio").apply { mkdirs() }
        pool.execute { load(); serve() }
        pool.execute { try { loadFull(ctx) } catch (e: Exception) { Log.w(TAG, "full", e) } }
        pool.execute {
            while (true) {
                try { sync(ctx) } catch (e: Exception) { Log.w(TAG, "sync", e) }
                Thread.sleep(30 * 60_000)
            }
        }
    }

    private fun load() {
        try {
            if (!file.exists()) return
            val o = JSONObject(file.readText())
            version = o.optString("version")
            val ls = o.optJSONObject("lines") ?: return
            for (k in ls.keys()) { lines[k] = ls.getString(k); synced.add(k) }
            o.optJSONArray("audio")?.let { for (i in 0 until it.length()) audio.add(it.getString(i)) }
        } catch (e: Exception) {
            Log.w(TAG, "load", e)
        }
    }

    /** Refresh the pack. Free when nothing changed — a 304 moves no lines. */
    fun sync(ctx: Context) {
        val key = Gamefa.token(ctx)
        if (key.isEmpty()) return
        val c = (java.net.URL("https://app.packhost.example/pack?game=gta6&key=$key")
            .openConnection() as HttpURLConnection)
        try {
            c.connectTimeout = 15_000; c.readTimeout = 60_000
            if (version.isNotEmpty()) c.setRequestProperty("If-None-Match", "\"$version\"")
            if (c.responseCode != 200) return
            val body = c.inputStream.bufferedReader().use { it.readText() }
            val o = JSONObject(body)
            val ls = o.optJSONObject("lines") ?: return
            for (k in ls.keys()) { lines[k] = ls.getString(k); synced.add(k) }
            o.optJSONArray("audio")?.let { for (i in 0 until it.length()) audio.add(it.getString(i)) }
            version = o.optString("version")
            File("$file.part").apply { writeText(body) }.renameTo(file)
        } finally { c.disconnect() }
    }

    /** The stored dubbed speech for a line, or null if none has been fetched. */
    fun audioFile(k: String): File? =
        if (::audioDir.isInitialized) audioPath(k)?.takeIf { it.length() > 0 } else null

    /** The place of a line's dubbed speech inside audioDir, or null if the key points elsewhere. */
    private fun audioPath(k: String): File? {
        val f = File(audioDir, "$k.m4a")
        val base = audioDir.canonicalPath + File.separator
        return f.takeIf { it.canonicalPath.startsWith(base) }
    }

    /** Fetch and store a line's dubbed speech in the background if it is not stored yet. */
    fun cacheAudio(k: String) {
        if (!::audioDir.isInitialized) return
        if (audioFile(k) == null) pool.execute { download(k) }
    }

    private fun download(k: String): Boolean {
        for (base in AUDIO) if (download(base, k)) return true
        return false
    }

    private fun download(base: String, k: String): Boolean {
        val target = audioPath(k) ?: return false
        val c = (java.net.URL(base + k + ".m4a").openConnection() as HttpURLConnection)
        return try {
            c.connectTimeout = 10_000; c.readTimeout = 30_000
            if (c.responseCode != 200) { false } else {
                val part = File(target.path + ".part")
                c.inputStream.use { i -> part.outputStream().use { o -> i.copyTo(o) } }
                part.renameTo(target)
            }
        } catch (e: Exception) { false } finally { c.disconnect() }
    }

    @Volatile private var aheadGen = 0
    /** Store the dubbing of the lines expected next. Work for an earlier call is
     *  abandoned once a newer call starts. */
    fun ahead(ctx: Context, k: String) {
        if (!::audioDir.isInitialized) return
        aheadGen++; val gen = aheadGen
        val key = Gamefa.token(ctx)
        pool.execute {
            try {
                val c = (java.net.URL("https://app.packhost.example/next?n=150&k=$k&key=$key")
                    .openConnection() as HttpURLConnection)
                try {
                    c.connectTimeout = 8_000; c.readTimeout = 15_000
                    if (c.responseCode != 200) return@execute
                    val next = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                        .optJSONArray("next") ?: return@execute
                    c.disconnect()
                    var got = 0
                    for (i in 0 until next.length()) {
                        if (gen != aheadGen) break
                        val line = next.getString(i)
                        if (audioFile(line) != null) continue
                        if (download(line) && ++got % 10 == 0) Storage.trim(ctx)
                    }
                    if (got > 0) Storage.trim(ctx)
                } finally { c.disconnect() }
            } catch (e: Exception) {
                Log.w(TAG, "ahead", e)
            }
        }
    }

    /** Report a sequence of line keys together with the token; fewer than two keys send nothing. */
    fun sendSeq(ctx: Context, keys: List<String>) {
        if (keys.size < 2) return
        val key = Gamefa.token(ctx)
        pool.execute {
            try {
                val c = (java.net.URL("https://app.packhost.example/seq").openConnection() as HttpURLConnection)
                c.requestMethod = "POST"; c.doOutput = true
                c.connectTimeout = 8_000; c.readTimeout = 8_000
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(JSONObject().put("key", key).put("keys", JSONArray(keys)).toString().toByteArray()) }
                c.responseCode; c.disconnect()
            } catch (e: Exception) {
                // best effort: failures are ignored
            }
        }
    }

    // ── The full offline pack: every line of the game, fetched once from the pack server into
    // its own folder, outside the cache budget. Its lines serve in both modes. ──

    /** About what the full pack takes on the phone, in MB. */
    private const val FULL_MB = 50

    /** Lines of the full pack on the phone (0 = none). */
    @Volatile var fullLines = 0; private set
    /** Lines the download under way brings, once the server has said (else 0). */
    @Volatile var fullTotal = 0; private set
    @Volatile private var fullGot = 0
    val fullPercent: Int get() = if (fullTotal > 0) fullGot * 100 / fullTotal else 0
    @Volatile var fullBusy = false; private set
    /** The last download did not start for lack of room. */
    @Volatile var lowRoom = false; private set
    /** Why the server refused the last download, or "". */
    @Volatile var fullRefused = ""; private set
    @Volatile private var fullProgress: (Int) -> Unit = {}
    @Volatile private var fullDone: (Boolean) -> Unit = {}

    private val asks = ArrayDeque<String>()
    /** The latest lines asked of the server (at most 20, oldest first), for support reports. */
    val lastAsks: Collection<String> get() = synchronized(asks) { asks.toList() }

    /** The user picked offline translation (Setup › translation source). */
    fun isOffline(ctx: Context): Boolean = prefs(ctx).getBoolean("tr_offline", false)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("gamefa", Context.MODE_PRIVATE)
    private fun fullDir(ctx: Context) = ctx.getDir("offline", Context.MODE_PRIVATE)
    private fun fullFile(ctx: Context) = File(fullDir(ctx), "full-gta6-fa.json")
    fun fullMb(ctx: Context): Int = (fullFile(ctx).length() shr 20).toInt()
    fun freeMb(ctx: Context): Int = (fullDir(ctx).usableSpace shr 20).toInt()
    /** Room a download needs: the old pack stays until the new one is complete. */
    fun needMb(ctx: Context): Int = FULL_MB
    fun fullVersion(ctx: Context): String = prefs(ctx).getString("full_version", "") ?: ""

    private fun loadFull(ctx: Context) {
        val f = fullFile(ctx)
        if (!f.exists()) return
        var n = 0
        JsonReader(f.reader()).use { r ->
            r.beginObject()
            while (r.hasNext()) if (r.nextName() != "lines") r.skipValue() else {
                // The synced pack is newer, so its lines are kept.
                r.beginObject(); while (r.hasNext()) { lines.putIfAbsent(r.nextName(), r.nextString()); n++ }; r.endObject()
            }
            r.endObject()
        }
        fullLines = n
    }

    /** Fetch the full pack; its lines serve as they arrive, and it is stored once complete.
     *  Without [force] an unchanged pack costs a 304. [progress] gets the lines so far, [done]
     *  whether the pack is on the phone. A call while one runs takes over its callbacks. */
    fun downloadFull(ctx: Context, force: Boolean, progress: (Int) -> Unit, done: (Boolean) -> Unit) {
        fullProgress = progress; fullDone = done
        if (fullBusy) return
        fullBusy = true; lowRoom = false; fullRefused = ""; fullGot = 0; fullTotal = 0
        pool.execute {
            val ok = try { fetchFull(ctx, force) } catch (e: Exception) { Log.w(TAG, "full", e); false }
            fullBusy = false
            fullDone(ok)
        }
    }

    private fun fetchFull(ctx: Context, force: Boolean): Boolean {
        if (freeMb(ctx) < needMb(ctx)) { lowRoom = true; return false }
        val c = (java.net.URL("https://app.packhost.example/pack?game=gta6&full=1&key=${Gamefa.token(ctx)}")
            .openConnection() as HttpURLConnection)
        try {
            c.connectTimeout = 15_000; c.readTimeout = 60_000
            c.setRequestProperty("Accept-Encoding", "gzip")
            if (!force && fullLines > 0) c.setRequestProperty("If-None-Match", "\"${fullVersion(ctx)}\"")
            val code = c.responseCode
            if (code == 304) return true
            if (code in 400..499) {
                val why = c.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                fullRefused = (try { JSONObject(why).optString("error") } catch (e: Exception) { "" }).ifEmpty { "HTTP $code" }
                return false
            }
            if (code != 200) return false
            val inp = if (c.contentEncoding == "gzip") GZIPInputStream(c.inputStream) else c.inputStream
            val file = fullFile(ctx)
            val part = File("$file.part")
            var ver = ""
            JsonReader(inp.reader()).use { r -> JsonWriter(part.writer()).use { w ->
                w.beginObject().name("lines").beginObject()
                r.beginObject()
                while (r.hasNext()) when (r.nextName()) {
                    "version" -> ver = r.nextString()
                    "total" -> fullTotal = r.nextInt()
                    "lines" -> {
                        r.beginObject()
                        while (r.hasNext()) {
                            val k = r.nextName(); val v = r.nextString()
                            if (k !in synced) lines[k] = v
                            w.name(k).value(v)
                            if (++fullGot % 1000 == 0) fullProgress(fullGot)
                        }
                        r.endObject()
                    }
                    else -> r.skipValue()
                }
                r.endObject()
                w.endObject().endObject()
            } }
            if (!part.renameTo(file)) return false
            fullLines = fullGot
            prefs(ctx).edit().putString("full_version", ver).apply()
            return true
        } finally { c.disconnect() }
    }

    /** Delete the full pack; memory keeps only the synced pack again. */
    fun dropFull(ctx: Context) {
        fullFile(ctx).delete(); fullLines = 0
        prefs(ctx).edit().remove("full_version").apply()
        lines.clear()
        pool.execute { load() }
    }

    private fun serve() {
        val ss = try {
            ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"))
        } catch (e: Exception) {
            Log.e(TAG, "port $PORT", e); return
        }
        while (true) {
            val s = try { ss.accept() } catch (e: Exception) { continue }
            pool.execute { handle(s) }
        }
    }

    private fun handle(s: Socket) {
        s.use {
            it.soTimeout = 90_000
            val inp = BufferedInputStream(it.getInputStream())
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) {
                val b = inp.read(); if (b < 0 || head.length > 16_000) return
                head.append(b.toChar())
            }
            val len = Regex("""(?i)content-length:\s*(\d+)""").find(head)?.groupValues?.get(1)?.toInt() ?: 0
            val body = ByteArray(len); var got = 0
            while (got < len) { val n = inp.read(body, got, len - got); if (n < 0) break; got += n }
            val (code, json) = try {
                answer(String(body))
            } catch (e: Exception) {
                500 to JSONObject().put("error", e.message ?: "error").toString()
            }
            val bytes = json.toByteArray()
            it.getOutputStream().apply {
                write("HTTP/1.1 $code OK\r\nContent-Type: application/json; charset=utf-8\r\n".toByteArray())
                write("Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
                write(bytes); flush()
            }
        }
    }

    /** Answer one request: take what we already hold, read the rest once and keep it. */
    private fun answer(body: String): Pair<Int, String> {
        val o = JSONObject(body)
        val many = o.opt("q") !is String
        val texts = if (many) o.getJSONArray("q").let { a -> (0 until a.length()).map { a.getString(it) } }
        else listOf(o.getString("q"))
        val out = arrayOfNulls<String>(texts.size)
        val miss = ArrayList<Int>()
        texts.forEachIndexed { i, t ->
            out[i] = if (t.isBlank()) t else lines[Dub.key(t)] ?: null.also { miss.add(i) }
        }
        synchronized(asks) { for (i in miss) { asks.addLast(texts[i]); if (asks.size > 20) asks.removeFirst() } }
        if (miss.isNotEmpty()) {
            val req = JSONObject(o.toString())
            req.put("q", org.json.JSONArray(miss.map { texts[it] }))
            val c = (java.net.URL("https://app.packhost.example/translate").openConnection() as HttpURLConnection)
            try {
                c.requestMethod = "POST"; c.doOutput = true
                c.connectTimeout = 10_000; c.readTimeout = 60_000
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(req.toString().toByteArray()) }
                val code = c.responseCode
                val resp = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
                if (code != 200) return code to resp.ifEmpty { JSONObject().put("error", "HTTP $code").toString() }
                val arr = JSONObject(resp).getJSONArray("translatedText")
                miss.forEachIndexed { ai, oi ->
                    val fa = arr.optString(ai, texts[oi])
                    out[oi] = fa
                    if (fa != texts[oi]) lines[Dub.key(texts[oi])] = fa
                }
            } finally { c.disconnect() }
        }
        val res = JSONObject()
        if (many) res.put("translatedText", org.json.JSONArray(texts.indices.map { out[it] ?: "" }))
        else res.put("translatedText", out[0] ?: "")
        return 200 to res.toString()
    }
}
