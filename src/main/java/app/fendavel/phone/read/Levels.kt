/*
 * Stretches a frame's black and white levels to the full 0–255 range in place. measure builds a
 * sampled luma histogram, trims its extreme tails, and keeps recent black/white points so the
 * widest range seen in the window wins. apply either measures or takes the seed levels, publishes
 * them in shown, then remaps RGB through the table from table. measure is synchronized because
 * seen is shared between calls.
 */
package app.fendavel.phone.read

import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class Levels(
    private val seedBlack: Int,
    private val seedWhite: Int,
    private val auto: Boolean = true,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {

    // Written by apply as "black-white"; @Volatile makes it readable from other threads.
    @Volatile
    var shown = ""
        private set

    /** Lookup table stretching [black, white] to the full range, or null when nothing changes. */
    fun table(black: Int, white: Int): ByteArray? {
        val lo = if (black > 0) black else 0
        val hi = if (white < 255) white else 255
        // Already full range: null lets apply skip the pixel loop.
        if (lo == TARGET_BLACK && hi == TARGET_WHITE) return null
        // Gain is capped; 16–235 gives 255/219 ≈ 1.16, while 50–150 would need 2.55 and gets 1.7.
        val gainFactor = min(
            (TARGET_WHITE - TARGET_BLACK).toFloat() / max(hi - lo, 1), MAX_GAIN,
        )
        val result = ByteArray(256)
        for (value in 0 until 256) {
            // With lo 16 and gain 1.16, value 100 maps to round(84 × 1.164) = 98; out-of-range
            // results clamp to 0 or 255.
            result[value] = ((TARGET_BLACK + (value - lo) * gainFactor).roundToInt()
                .coerceIn(0, 255)).toByte()
        }
        return result
    }

    private class Seen(val at: Long, val black: Int, val white: Int)

    private val start: Long = clock()
    private val seen = ArrayDeque<Seen>()

    fun apply(rgba: ByteArray, w: Int, h: Int) {
        val (black, white) = if (auto) measure(rgba, w, h) else seedBlack to seedWhite
        shown = "$black-$white"
        val lut = table(black, white) ?: return
        /**
         * Stops at the smaller of w*h*4 bytes and the array length.
         */
        val last = min(rgba.size, (w * h) shl 2)
        var px = 0
        while (px < last) {
            // Alpha at px+3 is left as it is.
            rgba[px] = lut[rgba[px].toInt() and 0xff]
            rgba[px + 1] = lut[rgba[px + 1].toInt() and 0xff]
            rgba[px + 2] = lut[rgba[px + 2].toInt() and 0xff]
            px += 4
        }
    }

    @Synchronized
    fun measure(rgba: ByteArray, w: Int, h: Int): Pair<Int, Int> {
        // Sampled luma histogram (Rec. 709 weights scaled by 256).
        val hist = IntArray(256)
        // A 1920x1080 frame gives step 4, so about 480x270 samples.
        val step = max(1, min(w, h) / 270)
        var total = 0
        var y = 0
        while (y < h) {
            // shl binds after *, so this is the row's byte offset (y*w)*4.
            var x = y * w shl 2
            val end = x + (w shl 2)
            while (x < end && x + 2 < rgba.size) {
                val r = rgba[x].toInt() and 0xff
                val g = rgba[x + 1].toInt() and 0xff
                val b = rgba[x + 2].toInt() and 0xff
                // Weights sum to 256, so the index never exceeds 255.
                hist[(r * 54 + g * 183 + b * 19) shr 8]++
                total++
                x += step shl 2
            }
            y += step
        }
        val now = clock()
        if (total > 0) {
            // Ignore the darkest and brightest FEW per ten thousand samples.
            val few = max(1, total * FEW / 10_000)
            var black = 0
            var acc = 0
            while (black < 255 && acc + hist[black] < few) acc += hist[black++]
            var white = 255
            acc = 0
            while (white > 0 && acc + hist[white] < few) acc += hist[white--]
            seen.addLast(Seen(now, black, white))
        }
        // Drops points older than WINDOW_MS, then caps the deque at MAX_SEEN entries.
        while (seen.isNotEmpty() && now - seen.first().at > WINDOW_MS) seen.removeFirst()
        while (seen.size > MAX_SEEN) seen.removeFirst()
        var black = seen.minOfOrNull { it.black } ?: seedBlack
        var white = seen.maxOfOrNull { it.white } ?: seedWhite
        // For SEED_MS after construction the seeds are merged in, so early frames can't narrow
        // past them.
        if (now - start < SEED_MS) {
            black = min(black, seedBlack)
            white = max(white, seedWhite)
        }
        // Under MIN_RANGE falls back to the seeds; otherwise measured 90–240 becomes 64–240.
        return if (white - black < MIN_RANGE) {
            seedBlack to seedWhite
        } else {
            min(black, MAX_BLACK) to max(white, MIN_WHITE)
        }
    }

    companion object {
        const val TARGET_BLACK = 0
        const val TARGET_WHITE = 255
        private const val MAX_GAIN = 1.7f
        private const val FEW = 5
        private const val MIN_RANGE = 96
        private const val MIN_WHITE = 176
        private const val MAX_BLACK = 64
        const val WINDOW_MS = 90_000L
        private const val MAX_SEEN = 2048
        const val SEED_MS = 15_000L

        /**
         * 16–235 matches limited-range video levels; none's 0–255 makes table return null, so
         * pixels stay unchanged.
         */
        fun ps5(): Levels = Levels(seedBlack = 16, seedWhite = 235)
        fun xbox(): Levels = Levels(seedBlack = 0, seedWhite = 255)
        fun none(): Levels = Levels(seedBlack = 0, seedWhite = 255, auto = false)
        fun card(): Levels = Levels(seedBlack = 16, seedWhite = 235, auto = false)
    }
}
