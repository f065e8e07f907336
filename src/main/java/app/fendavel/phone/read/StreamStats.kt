/*
 * Collects cumulative stream counters, written from elsewhere through volatile fields, and turns
 * them into a one-line summary on each call to line. line takes a snapshot of the counters, diffs
 * it against the previous snapshot to get per-second rates, builds the core StreamStats, and
 * formats it natively, falling back to [format]. The first call only sets the baseline. Lost and
 * bad are reported as running totals, not deltas.
 */
package app.fendavel.phone.read

import app.fendavel.core.streamStatsLine
import java.util.Locale

class StreamStats {
    @Volatile var received = 0L
    @Volatile var decoded = 0L
    @Volatile var lost = 0L
    @Volatile var bad = 0L
    @Volatile var bytes = 0L
    /**
     * Total decode time in microseconds; divided by the change in decodeCount to average it.
     */
    @Volatile var decodeUs = 0L
    @Volatile var decodeCount = 0L
    @Volatile var keyframes = 0L
    @Volatile var width = 0
    @Volatile var height = 0
    @Volatile var codec = ""
    @Volatile var decoder = ""
    /**
     * Previous snapshot in the order received, decoded, shown, bytes, decodeUs, decodeCount,
     * matching cur's indices.
     */
    private var last: LongArray? = null
    private var lastAt = 0L

    /** "12/12/12 fps · decode 1.4 ms · lost 0 · bad 0 · 12000 kbps · 1280×720 h264 hardware" —
     *  blank on the first call; rates are deltas between calls. [shown] is supplied by the caller. */
    @Synchronized
    fun line(nowMs: Long, shown: Long): String {
        // Example: received rising by 300 over 5000 ms gives 60 fps, and bytes rising by 7,500,000
        // gives 7,500,000 × 8 / 5000 = 12000 kbps.
        val cur = longArrayOf(received, decoded, shown, bytes, decodeUs, decodeCount)
        val prev = last
        // The floor of 1 ms avoids dividing by zero when two calls share a timestamp.
        val dtMs = (nowMs - lastAt).coerceAtLeast(1L)
        // The baseline is stored before the early return, so the first call primes the next one.
        last = cur
        lastAt = nowMs
        if (prev == null) return ""
        fun rate(i: Int) = (cur[i] - prev[i]) * 1000.0 / dtMs
        val st = app.fendavel.core.StreamStats(
            fpsReceived = rate(0),
            fpsDecoded = rate(1),
            fpsShown = rate(2),
            decodeMs = if (cur[5] > prev[5]) (cur[4] - prev[4]) / 1000.0 / (cur[5] - prev[5]) else 0.0,
            lost = lost.coerceAtLeast(0).toULong(),
            bad = bad.coerceAtLeast(0).toULong(),
            kbps = (cur[3] - prev[3]) * 8.0 / dtMs,
            width = width.coerceAtLeast(0).toUInt(),
            height = height.coerceAtLeast(0).toUInt(),
            codec = codec,
            decoder = decoder,
        )
        return try {
            // The line is composed by the native core.
            streamStatsLine(st)
        } catch (_: Throwable) {
            // Native core not loadable: use the Kotlin formatting instead.
            format(st)
        }
    }

    companion object {
        /** Fallback formatting used when the native core isn't available. */
        fun format(s: app.fendavel.core.StreamStats): String {
            val sb = StringBuilder(
                "%.0f/%.0f/%.0f fps · decode %.1f ms · lost %d · bad %d · %.0f kbps".format(
                    Locale.ROOT, s.fpsReceived, s.fpsDecoded, s.fpsShown, s.decodeMs, s.lost.toLong(), s.bad.toLong(), s.kbps
                )
            )
            // Dimensions are appended only when both are positive; the codec and decoder are
            // appended only when non-empty, so no stray separators appear.
            val w = s.width.toLong().coerceAtLeast(0L)
            val h = s.height.toLong().coerceAtLeast(0L)
            if (w > 0 && h > 0) sb.append(" · $w×$h")
            for (part in listOf(s.codec, s.decoder)) if (part.isNotEmpty()) sb.append(' ').append(part)
            return sb.toString()
        }
    }
}
