package app.fendavel.phone.run

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.widget.Toast
import app.fendavel.phone.App
import app.fendavel.phone.core.GameAreas
import app.fendavel.phone.ui.dubOn
import java.security.MessageDigest

/**
 * The in-game voice (dubbing) player.
 *
 * A worker thread polls Core's newest lines and, for a fresh translated line, plays its clip
 * from the local cache or, failing that, from the network. The clip key is
 * sha1("{game}|{lang}|{norm(en)}").
 */
class Dub(private val ctx: Context) {

    // All player calls are made on the dub thread (the handler thread below) so start/stop can
    // never race the poll.
    private val thread = HandlerThread("dub").apply { start() }
    private val handler = Handler(thread.looper)
    @Volatile private var running = false
    private var player: MediaPlayer? = null
    private var lastId = -1L
    private var current = ""

    /** Start the worker loop (safe to call any time; idempotent). */
    fun start() {
        if (running) return
        running = true
        handler.post(poll)
    }

    /** Stop the worker and release the player (safe to call any time). */
    fun stop() {
        running = false
        // quitSafely still runs messages already due but drops delayed ones, so no pending poll or
        // retry fires after the release.
        handler.post { release(); thread.quitSafely() }
    }

    // offline seq: distinct dubbed keys in play order (sent when reading stops or in chunks)
    private var seqId = -1L
    private val seq = ArrayList<String>()

    private val poll: Runnable = object : Runnable {
        override fun run() {
            if (!running) return
            try {
                tick()
            } catch (e: Exception) {
                Log.w("Dub", "tick", e)
            }
            // The loop is rescheduled even after a failed tick; it ends only when running is
            // false.
            handler.postDelayed(this, 250)
        }
    }

    // Speaker-name heuristic: one toast per 20 minutes when 25 multi-word lines arrive
    // while no line so far carried a "Name:" prefix.
    private var namedLines = 0
    private var plainLines = 0; private var namesToldAt = 0L

    private var countedId = -1L

    /** Counts lines with and without a speaker prefix and tells the user when names seem off. */
    private fun countNames(en: String) {
        if (SPEAKER.containsMatchIn(en)) {
            namedLines++; named++
            noNames = false
        } else if (en.trim().split(Regex("\\s+")).size >= 3) plainLines++
        val now = System.currentTimeMillis()
        // namesToldAt starts at 0, so the first toast needs only the 25 plain lines. A single
        // named line seen at any time stops the toast for this instance.
        if (namedLines == 0 && plainLines >= 25 && now - namesToldAt > 20 * 60_000L) {
            namesToldAt = now; plainLines = 0
            noNames = true
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    ctx,
                    "\u062f\u0648\u0628\u0644\u0647: \u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u0628\u0627\u0632\u06cc \u0646\u0627\u0645 \u06af\u0648\u06cc\u0646\u062f\u0647 \u0646\u062f\u0627\u0631\u062f\u060c \u067e\u0633 \u0635\u062f\u0627\u06cc\u06cc \u067e\u062e\u0634 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f. " +
                        "\u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u0628\u0627\u0632\u06cc \u00abSpeaker Names / \u0646\u0627\u0645 \u06af\u0648\u06cc\u0646\u062f\u0647\u00bb \u0631\u0627 \u0631\u0648\u0634\u0646 \u06a9\u0646\u06cc\u062f.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun tick() {
        ticks++
        // flush the collected sequence once reading stops
        if (Live.state != Live.State.READING) {
            // A lone key carries no order and is not sent. The list is cleared either way, so the
            // next reading run starts empty.
            if (seq.size >= 2) Offline.sendSeq(ctx, ArrayList(seq))
            seq.clear(); return
        }
        // bounded fetch: the newest 8 lines are enough to find new ones
        val newLines = App.core.lines(8)
        // offline seq: record every new line's key in order
        for (l in newLines) {
            if (l.id > seqId && l.translated.isNotBlank() && l.original.isNotBlank()) {
                seqId = l.id
                val lineKey = key(l.original)
                // Only adjacent repeats collapse: keys a, a, b, a are recorded as a, b, a.
                if (seq.lastOrNull() != lineKey) seq.add(lineKey)
            }
        }
        // periodically flush a capped chunk (keep last key to chain into the next chunk)
        if (seq.size >= 20) { Offline.sendSeq(ctx, ArrayList(seq)); val last = seq.last(); seq.clear(); seq.add(last) }
        // Sequence keys above are collected even while dubbing is off; only name counting and
        // playback depend on this flag.
        on = dubOn(ctx)
        if (!on) return
        // count speaker names in new lines
        for (l in newLines) {
            if (l.id > countedId && l.areaId !in GameAreas.INFO &&
                l.original.isNotBlank()) {
                countedId = l.id // advance first so a line is never counted twice
                countNames(l.original)
            }
        }
        seen = newLines.size
        val newest = newLines.lastOrNull { it.translated.isNotBlank() && it.original.isNotBlank() }
            ?: return
        // lastId advances before the freshness check, so a stale line is judged once and never
        // replayed by later polls.
        if (newest.id == lastId) return
        lastId = newest.id
        // freshness: only lines under 5 s old are spoken; older backlog stays silent
        if (System.currentTimeMillis() - newest.timeMs > 5000) return
        val k = key(newest.original)
        tried++
        play(k, 0)
        // play the line first, then cache ahead
        Offline.ahead(ctx, k)
    }

    /**
     * Play the clip for key [k]: the cached file when present, else the network source picked by
     * [attempt]. On a player error it retries up to 3 times with a growing delay.
     */
    private fun play(k: String, attempt: Int) {
        release()
        current = k
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // cache hit → refresh its mtime (the LRU touch) and decode from the local path
            val cached = Offline.audioFile(k)
            // A cache hit always wins; otherwise attempt picks the network source in rotation, so
            // with two sources attempts 0..3 use 0, 1, 0, 1.
            val src = if (cached != null) { cached.setLastModified(System.currentTimeMillis()); cached.path }
                      else Offline.AUDIO[attempt % Offline.AUDIO.size] + k + ".m4a"
            mp.setDataSource(src)
            mp.setOnPreparedListener {
                it.start(); played++
                // streamed from the network → cache it
                if (cached == null) Offline.cacheAudio(k)
            }
            // The identity check keeps a late completion from an older player from releasing the
            // one now playing.
            mp.setOnCompletionListener { if (player === it) release() }
            mp.setOnErrorListener { _, what, extra ->
                lastErr = "$what/$extra"
                if (attempt < 3) {
                    // Retries wait 300 ms after the first failure, then 2 s. With attempt capped
                    // at 3, a key is tried at most four times, and the current check drops a retry
                    // once a newer line has taken over.
                    handler.postDelayed(
                        { if (current == k) play(k, attempt + 1) }, if (attempt == 0) 300L else 2000L
                    )
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            mp.prepareAsync()
        } catch (e: Exception) {
            Log.w("Dub", "play", e); release()
        }
    }

    private fun release() {
        val m = player; player = null
        if (m != null) {
            try {
                m.reset(); m.release()
            } catch (e: Exception) { /* ignored */
            }
        }
    }

    companion object {
        @Volatile var on = false; @Volatile var ticks = 0; @Volatile var seen = 0
        @Volatile var tried = 0; @Volatile var played = 0; @Volatile var named = 0
        @Volatile var lastErr = ""
        /** Set while dubbed lines come without speaker names (so nothing is spoken), cleared by a named line. */
        @Volatile var noNames = false
        fun status() =
            "ticks=$ticks on=$on seen=$seen named=$named tried=$tried played=$played " +
                "err=$lastErr live=${Live.state}"

        // Dialogue speaker prefix such as "Name:" or "First Last:", optionally after a short
        // bracketed tag like "(singing)" or up to three non-letter characters.
        private val SPEAKER = Regex(
            """^\s*(?:[(\[][^)\]]{0,12}[)\]]\s*|[^A-Za-z]{0,3})?""" +
                """([A-Z][A-Za-z0-9.'\-]{1,14}(?: [A-Z][A-Za-z0-9.'\-]{1,14}){0,2}):\s+"""
        )

        /** Does the line start with a speaker name ("Name: …")? */
        fun named(en: String): Boolean = SPEAKER.containsMatchIn(en)

        // punctuation normaliser for the clip keys
        private val QUOTES = mapOf(
            '‘' to '\'', '’' to '\'', '“' to '"', '”' to '"',
            '–' to '-', '—' to '-', '\u00a0' to ' '
        )

        /** norm: quotes/dashes→ASCII, no-break space→space, whitespace→1, trailing '.'→'' then lowercase. */
        fun norm(s: String): String {
            val b = StringBuilder()
            for (c in s) b.append(QUOTES[c] ?: c)
            val ws = b.toString().replace(Regex("(?U)\\s+"), " ").trim()
            return ws.replace(Regex("\\.+$"), "").lowercase()
        }

        /** sha1("{game}|{lang}|{norm(en)}") as lowercase hex. */
        fun key(en: String, game: String = "gta6", lang: String = "fa"): String {
            val md = MessageDigest.getInstance("SHA-1")
            // With the defaults, key("Hi.") hashes "gta6|fa|hi".
            val digest = md.digest("$game|$lang|${norm(en)}".toByteArray(Charsets.UTF_8))
            // A negative Byte formats as its unsigned value (-1 gives "ff"), so the 20-byte digest
            // always yields 40 hex digits.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
