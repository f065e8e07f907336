/*
 * Turns a USB video device's raw descriptor bytes into formats, each with frame sizes and rates,
 * then scores and orders the stream modes to request. parse walks the descriptors once and keeps
 * at most one format open. Frame descriptors are added to that open format. frame and
 * continuousRates convert 100 ns intervals to rates. candidates flattens the formats into Mode
 * values and ranks them, and describe renders formats for logs.
 */
package app.fendavel.phone.card

import android.hardware.usb.UsbConstants

/**
 * Walks the concatenated descriptors of a UVC camera's VideoStreaming interface and extracts
 * which formats the camera offers and at what sizes/fps, and ranks the modes worth trying.
 */
object UvcFormats {

    enum class Kind(val code: Int) { MJPEG(1), YUY2(2), NV12(3) }

    data class Frame(val width: Int, val height: Int, val fps: List<Int>) {
        /**
         * The area is computed in Long so that multiplying two Int sizes cannot overflow.
         */
        val area: Long get() = width.toLong() * height
    }

    data class Format(val kind: Kind?, val name: String, val frames: List<Frame>)

    /** One stream setting to try: format, size and frame rate (0 means any rate). */
    data class Mode(val kind: Kind, val width: Int, val height: Int, val fps: Int) {
        override fun toString() = "$kind ${width}x$height@${if (fps == 0) "any" else fps}"
    }

    /** Every format found in one VideoStreaming interface's descriptor bytes. */
    fun parse(raw: ByteArray): List<Format> {
        val result = mutableListOf<Format>()
        var fKind: Kind? = null
        var fName = ""
        var frames = mutableListOf<Frame>()
        // fKind, fName and frames describe the pending format, and open says whether one is
        // pending.
        var open = false
        var inVideo = false

        // Each new format and each non-streaming interface calls close first, so the frames of two
        // formats never merge.
        fun close() {
            if (open) result += Format(fKind, fName, frames)
            open = false
        }

        var i = 0
        // Every descriptor starts with its length byte and then its type byte, so at least two
        // bytes must remain.
        while (i + 2 <= raw.size) {
            val len = u8(raw,i)
            // A length under 2 would stop i from advancing. A length that runs past the end ends
            // the walk, keeping what was already found.
            if (len < 2 || i + len > raw.size) break
            val type = u8(raw,i + 1)

            // Class-specific descriptors count only after a matching streaming interface
            // descriptor, because inVideo starts false.
            if (type == CS_INTERFACE && inVideo && len >= 3) {
                val sub = u8(raw,i + 2)
                when (sub) {
                    VS_FORMAT_MJPEG -> {
                        if (len >= 11) {
                            close()
                            fKind = Kind.MJPEG
                            fName = "MJPEG"
                            frames = mutableListOf()
                            open = true
                        }
                    }
                    VS_FORMAT_UNCOMPRESSED -> {
                        if (len >= 21) {
                            close()
                            // The four-character code starts at offset 5 (start of the format GUID).
                            val cc = StringBuilder(4)
                            // The four bytes are appended as chars one by one, so the bytes of
                            // YUY2 give the string "YUY2".
                            for (k in 0..3) cc.append((u8(raw,(i + 5) + k)).toChar())
                            val code = cc.toString()
                            fKind = when (code) {
                                "YUY2" -> Kind.YUY2
                                "NV12" -> Kind.NV12
                                else -> null
                            }
                            // Strip spaces and non-printable characters from both ends.
                            val clean = code.trim { it.code <= ' '.code || it > '~' }
                            fName = clean.ifEmpty { "raw" }
                            frames = mutableListOf()
                            open = true
                        }
                    }
                    VS_FRAME_MJPEG, VS_FRAME_UNCOMPRESSED -> {
                        // A frame descriptor seen with no open format is dropped, and so is one
                        // that frame rejects.
                        if (open && len >= 26) frame(raw,i, len)?.let { frames += it }
                    }
                    // These subtypes open a format with a null kind. This keeps later frame
                    // descriptors out of the previous format, and candidates skips the new one.
                    0x0C, 0x10, 0x13 -> { // other formats: listed by name, with no usable kind
                        close()
                        fKind = null
                        fName = when (sub) {
                            0x13 -> "H.264"
                            else -> "other"
                        }
                        frames = mutableListOf()
                        open = true
                    }
                }
            } else if (type == DT_INTERFACE && len >= 9) {
                // INTERFACE descriptor — track whether this is the one(s) we parse, so another
                // interface's subclass subtypes (they overlap our VS_*-style values) can't bleed in.
                inVideo = u8(raw,i + 5) == UsbConstants.USB_CLASS_VIDEO && u8(raw,i + 6) == SUBCLASS_STREAMING
                // Leaving the streaming interface emits the pending format.
                if (!inVideo) close()
            }
            i += len
        }
        // The last format is emitted here, because nothing else closes it.
        close()
        return result
    }

    // Frame descriptor: width at 5, height at 7, interval count at 25, intervals from 26.
    private fun frame(b: ByteArray, i: Int, len: Int): Frame? {
        val w = u16(b,i + 5)
        val h = u16(b,i + 7)
        // A zero width or height makes the frame unusable, so the descriptor is skipped.
        if (w <= 0 || h <= 0) return null
        val n = u8(b,i + 25)
        val fps: List<Int> = if (n == 0) {
            // continuous: bMinFrameInterval(26) bMaxFrameInterval(30) bFrameIntervalStep(34),
            // times in 100 ns.
            if (len < 38) return null
            val minIv = u32(b,i + 26)
            val maxIv = u32(b,i + 30)
            val step = u32(b,i + 34)
            continuousRates(minIv, maxIv, step)
        } else {
            // A discrete list shorter than n intervals rejects the frame. Each interval counts 100
            // ns, so 333333 gives 10,000,000 / 333333 = 30 fps and 666666 gives 15 fps.
            if (len < 26 + 4 * n) return null
            (0 until n).map { u32(b,i + 26 + 4 * it) }
                .filter { it > 0 }
                .map { (10_000_000L / it).toInt() }
        }
        // Intervals that round to the same rate collapse, so 333333 and 333334 both yield a single
        // 30.
        return Frame(w, h, fps.distinct())
    }

    // Continuous interval range → concrete rates worth asking for: 60 and 30 if the range reaches
    // them (only at stepped values when a step is given), else listOf(0), meaning "any rate".
    // An invalid range gives an empty list.
    fun continuousRates(min: Long, max: Long, step: Long): List<Int> {
        if (min <= 0 || max < min) return emptyList()
        val rates = WANTED_FPS.filter { fps ->
            val iv = 10_000_000L / fps
            // For example, min 166666, max 333333 and step 166667: 60 fps gives iv 166666, which
            // equals min, and 30 fps gives iv 333333, whose offset 166667 is one step. The result
            // is [60, 30].
            if (iv in min..max && ((iv - min).let { it == 0L || step > 0 && it % step == 0L }))
                true else false
        }
        return rates.ifEmpty { listOf(0) }
    }

    /**
     * Modes to try, best-first, at most [most]. [big] false: area cap 1920x1080; true: 3840x2160.
     * Modes between 1280x720 and the cap rank first, MJPEG ahead of uncompressed, which needs at
     * least 25 fps there. Formats with no known kind are skipped.
     */
    fun candidates(formats: List<Format>, big: Boolean, most: Int = 8): List<Mode> {
        // The caps are 3840x2160 and 1920x1080 pixels.
        val cap = if (big) 8_294_400L else 2_073_600L
        val scored = mutableListOf<Pair<Mode, Long>>()
        for (f in formats) {
            val kind = f.kind ?: continue
            for (fr in f.frames) {
                // Up to the cap a frame scores by its true area; beyond it, by the cap minus a
                // quarter of the excess.
                val area = fr.area
                // With the 1920x1080 cap, a 3840x2160 frame measures 2,073,600 - 6,220,800/4 =
                // 518,400, which is below a 1280x720 frame's 921,600.
                val measurable = if (area <= cap) area else cap - (area - cap) / 4L
                val fps = fr.fps.ifEmpty { listOf(0) }
                for (rate in fps) {
                    // A frame with no listed rate, or the any-rate 0, is scored as if it ran at 30
                    // fps.
                    val effectiveFps = if (rate == 0) 30 else rate
                    val formatBonus = if (kind == Kind.MJPEG) 2 else 1
                    val modeBonus = when {
                        area !in MIN_AREA..cap -> 0 // under 720p, or over the cap
                        kind == Kind.MJPEG -> 2     // compressed beats bandwidth-hungry
                        effectiveFps >= 25 -> 1     // uncompressed needs real fps
                        else -> 0                   // uncompressed sub-25 ranks last
                    }
                    // TIER dwarfs the other terms, so modeBonus decides first. Area comes next,
                    // then format, then rate, because one pixel (1000) outweighs the most that
                    // formatBonus and rateScore together can add (830).
                    val score = (1_000L * measurable +
                        300L * formatBonus + rateScore(effectiveFps) +
                        modeBonus * TIER)
                    scored += Mode(kind, fr.width, fr.height, rate) to score
                }
            }
        }
        // distinct after sorting keeps each mode's best-scoring copy before the list is cut to
        // most.
        return scored.sortedByDescending { it.second }
            .map { it.first }
            .distinct()
            .take(most)
    }

    // fps preference: 25–30 (high first), then faster rates (counted up to 60), then slower ones.
    private fun rateScore(fps: Int) = when {
        // For example, 30 scores 230, 60 scores 160, 25 scores 225 and 15 scores 15.
        fps in 25..30 -> fps + 200
        fps > 30 -> 100 + fps.coerceAtMost(60)
        else -> fps
    }

    /**
     * The output reads like "MJPEG 1920x1080@30,15; YUY2 640x480@30".
     */
    fun describe(formats: List<Format>): String = formats.joinToString("; ") { f ->
        "${f.name} " + f.frames.joinToString(" ") { fr ->
            "${fr.width}x${fr.height}@${fr.fps.joinToString(",")}"
        }
    }

    private const val TIER = 1_000_000_000_000_000L

    private const val MIN_AREA = 1280L * 720

    private const val CS_INTERFACE = 0x24

    private const val DT_INTERFACE = 0x04

    private const val VS_FORMAT_UNCOMPRESSED = 0x04

    private const val VS_FRAME_UNCOMPRESSED = 0x05

    private const val VS_FORMAT_MJPEG = 0x06

    private const val VS_FRAME_MJPEG = 0x07

    private const val SUBCLASS_STREAMING = 0x02

    private val WANTED_FPS = listOf(60, 30)

    /**
     * The mask turns a signed byte such as -1 into 255.
     */
    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xff

    /**
     * Multi-byte fields are little-endian: the low byte comes first.
     */
    private fun u16(b: ByteArray, i: Int) = u8(b,i) or (u8(b,i + 1) shl 8)

    /**
     * The result is a Long, so a 32-bit value with the top bit set stays positive.
     */
    private fun u32(b: ByteArray, i: Int) = u16(b,i).toLong() or (u16(b,i + 2).toLong() shl 16)
}
