/*
 * Exposes a rectangle of a YUV frame as a Snapshot whose RGBA is built only on request. rgba walks
 * the rectangle row by row and finds each pixel's luma and shared chroma sample through the given
 * strides. It converts each pixel, then hands the finished buffer to levels for adjustment. The
 * companion pixel repeats the same arithmetic for callers converting single samples.
 */
package app.fendavel.phone.read

import android.graphics.Rect

/**
 * A `width × height` window into a frame's Y, U and V planes, converted to RGBA only when asked for.
 *
 * Takes any row stride and any pixel stride, so the planes are read in place without copying.
 */
class YuvSnapshot(
    private val pic: Rect,
    private val y: ByteArray, private val yRow: Int, private val yPix: Int,
    private val u: ByteArray, private val v: ByteArray, private val cRow: Int, private val cPix: Int,
    private val levels: Levels,
) : Snapshot {

    override val width get() = pic.width()
    override val height get() = pic.height()

    /**
     * Opaque RGBA of the window, BT.709 video YUV to RGB in integer maths in 1024ths (`1192 ≈ 1.164`,
     * `1836 ≈ 1.793`, `546 ≈ 0.533`, `218 ≈ 0.213`, `2163 ≈ 2.112`), each channel clipped to 0..255,
     * then passed through [levels].
     */
    override fun rgba(): ByteArray {
        val w = width
        val h = height
        // Four bytes per pixel; infix shl binds looser than *, so this is (w * h) shl 2.
        val out = ByteArray(w * h shl 2)
        var o = 0
        for (j in pic.top until pic.top + h) {
            val yr = yRow * j
            // Chroma is halved vertically, so rows j and j + 1 share one chroma row; for example j
            // = 5 reads chroma row 2.
            val cr = (j shr 1) * cRow
            for (i in pic.left until pic.left + w) {
                // Two neighbouring columns share one U/V sample, and u and v are read at the same
                // offset, so both planes must share cRow and cPix.
                val c = (i shr 1) * cPix + cr
                val y = y[yPix * i + yr].toInt() and 0xFF
                val du = (u[c].toInt() and 0xFF) - 128
                val dv = (v[c].toInt() and 0xFF) - 128
                // Luma under 16 floors to 0, and adding 512 (half of 1024) makes the later shr 10
                // round to nearest; y = 235 gives (219 * 1192 + 512) shr 10 = 261560 shr 10 = 255.
                val k = (y - 16).coerceAtLeast(0) * 1192 + 512
                out[o] = ((k + 1836 * dv) shr 10).coerceIn(0, 255).toByte()
                out[o + 1] = ((k - 218 * du - 546 * dv) shr 10).coerceIn(0, 255).toByte()
                out[o + 2] = ((k + 2163 * du) shr 10).coerceIn(0, 255).toByte()
                out[o + 3] = 255.toByte()
                o += 4
            }
        }
        // levels may rewrite out in place before it is returned.
        levels.apply(out, w, h)
        return out
    }

    override fun levels() = levels.shown

    companion object {
        /** Writes one opaque RGBA pixel at [i] in [out], with the same YUV to RGB conversion as [rgba]. */
        fun pixel(out: ByteArray, i: Int, y: Int, u: Int, v: Int) {
            // Unlike rgba, the inputs here are already unsigned ints, so no 0xFF masking is done.
            val du = u - 128
            val dv = v - 128
            val k = (y - 16).coerceAtLeast(0) * 1192 + 512
            out[i] = ((k + 1836 * dv) shr 10).coerceIn(0, 255).toByte()
            out[i + 1] = ((k - 218 * du - 546 * dv) shr 10).coerceIn(0, 255).toByte()
            out[i + 2] = ((k + 2163 * du) shr 10).coerceIn(0, 255).toByte()
            out[i + 3] = 255.toByte()
        }
    }
}
