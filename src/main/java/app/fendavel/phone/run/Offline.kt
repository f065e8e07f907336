package app.fendavel.phone.run

import android.content.Context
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
    private val audio = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var version = ""
    private val pool = Executors.newCachedThreadPool()

    val size: Int get() = lines.size

    fun start(ctx: Context) {
        if (started) return; started = true
        file = File(ctx.filesDir, "pack-gta6-fa.json")
        audioDir = File(ctx.filesDir, "audio").apply { mkdirs() }
        pool.execute { load(); serve() }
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
            for (k in ls.keys()) lines[k] = ls.getString(k)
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
            for (k in ls.keys()) lines[k] = ls.getString(k)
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
