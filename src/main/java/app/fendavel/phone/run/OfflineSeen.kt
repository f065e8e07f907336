/*
 * Collects distinct English lines on the phone and posts them in batches to the server's
 * offline-seen endpoint, dropping each batch locally only after a 200 reply. The set kept is the
 * one in-memory copy; it is loaded from a JSON file the first time add or send needs it and
 * written back after each change, always under lock. flush lets only one send run at a time,
 * guarded by busy, and that send runs on the calling thread.
 */
package app.fendavel.phone.run

import android.content.Context
import android.util.Log
import app.fendavel.phone.Gtr
import app.fendavel.phone.ui.Gamefa
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Gathers English lines for the server's /offline-seen. They are kept on the
 * phone in a file until a post succeeds.
 */
internal object OfflineSeen {
    private const val TAG = "OfflineSeen"
    // At most this many lines are kept; the oldest go first.
    private const val MAX = 5000
    /**
     * Lines per POST: a full backlog of 5000 takes ten successful posts to drain.
     */
    private const val BATCH = 500

    private fun file(ctx: Context) = File(ctx.filesDir, "offline-seen.json")
    private val lock = Any()
    private val kept = LinkedHashSet<String>()
    private var loaded = false

    private fun loadLocked(ctx: Context) {
        if (loaded) return
        // Set before reading, so an unreadable file is not tried again and the set simply starts
        // empty.
        loaded = true
        try {
            val f = file(ctx)
            if (f.exists()) {
                val a = JSONArray(f.readText())
                for (i in 0 until a.length()) {
                    // Blank entries are skipped, and duplicates collapse in the set.
                    a.optString(i).takeIf { it.isNotBlank() }?.let { kept.add(it) }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "load", e)
        }
    }

    private fun saveLocked(ctx: Context) {
        try {
            // The data goes to a .part file first and is then renamed over the real file, so a
            // failed write leaves the old file in place.
            val tmp = File(file(ctx).path + ".part")
            tmp.writeText(JSONArray(kept.toList()).toString())
            tmp.renameTo(file(ctx))
        } catch (e: Exception) {
            Log.w(TAG, "save", e)
        }
    }

    /** Remember these lines until the server has received them. */
    fun add(ctx: Context, texts: List<String>) {
        // Only trimmed lines of 2 to 400 characters are kept: a single letter or a line longer
        // than 400 characters is dropped.
        val clean = texts.map { it.trim() }.filter { it.length in 2..400 }
        if (clean.isEmpty()) return
        synchronized(lock) {
            loadLocked(ctx)
            var changed = false
            // A line already kept is not moved, so order stays by first sighting, and first() is
            // the oldest line for the cap.
            for (t in clean) if (kept.add(t)) changed = true
            // Over the cap, drop the oldest lines.
            while (kept.size > MAX) kept.remove(kept.first())
            // When every line was a duplicate, nothing is written to disk.
            if (changed) saveLocked(ctx)
        }
    }

    private val busy = AtomicBoolean(false)

    /** Send the kept lines to the server. Does nothing without a token or while a send runs. */
    fun flush(ctx: Context) {
        val token = Gamefa.token(ctx)
        if (token.isEmpty()) return
        // Only one caller gets past compareAndSet; a second flush meanwhile returns at once
        // instead of waiting.
        if (!busy.compareAndSet(false, true)) return
        try {
            send(ctx, token)
        } finally {
            busy.set(false)
        }
    }

    /**
     * The lock is held only while a batch is copied and while it is removed, never during the
     * network call.
     */
    private fun send(ctx: Context, token: String) {
            while (true) {
                val batch: List<String>
                synchronized(lock) {
                    loadLocked(ctx)
                    batch = kept.take(BATCH)
                }
                if (batch.isEmpty()) break
                val ok = try {
                    val conn = URL("${Gtr.url}/offline-seen").openConnection() as HttpURLConnection
                    try {
                        conn.requestMethod = "POST"
                        conn.doOutput = true
                        conn.connectTimeout = 8_000
                        conn.readTimeout = 30_000
                        conn.setRequestProperty("Content-Type", "application/json")
                        val body = JSONObject()
                            .put("key", token)
                            .put("p", "android")
                            .put("lines", JSONArray(batch))
                        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                        // Only status 200 counts as delivered; any other status or exception keeps
                        // the batch.
                        conn.responseCode == 200
                    } finally {
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    false
                }
                // A failed post leaves the rest for the next flush.
                if (!ok) break
                synchronized(lock) {
                    // Lines added while we were posting stay for the next round.
                    kept.removeAll(batch.toSet())
                    saveLocked(ctx)
                }
            }
    }
}
