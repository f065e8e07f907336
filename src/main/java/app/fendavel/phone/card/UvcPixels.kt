/*
 * Turns raw YUV frames into RGBA arrays of w*h*4 bytes, alpha always 255. Each channel is computed
 * as (1192*(Y-16) + chroma term + 512) shr 10, then clamped to 0..255; the added 512 rounds to
 * nearest. For example, Y=235 with U=V=128 gives (261048+512) shr 10 = 255, white, and Y=16 gives
 * 0, black.
 */
package app.fendavel.phone.card

/**
 * A card's YUV pictures into RGBA, with limited-range BT.709 coefficients
 * in 10-bit fixed point.
 */
object UvcPixels {

    /** Packed YUYV 4:2:2: four bytes for two pixels, which share U and V. */
    fun yuy2(src: ByteArray, w: Int, h: Int): ByteArray {
        val out = ByteArray(w * h * 4)
        // Each source row is 2*w bytes.
        val rowBytes = w shl 1
        for (y in 0 until h) {
            var s = y * rowBytes
            var d = (y * w) shl 2
            var x = 0
            while (x < w) {
                val u = src[s + 1].toInt() and 0xFF
                val v = src[s + 3].toInt() and 0xFF
                // The chroma terms t1 to t3 are computed once and shared by both pixels of the
                // pair.
                val c = 1192 * ((src[s].toInt() and 0xFF) - 16)
                val dd = u - 128
                val e = v - 128
                val t1 = 1836 * e
                val t2 = 218 * dd + 546 * e
                val t3 = 2163 * dd
                out[d++] = ((c + t1 + 512) shr 10).coerceIn(0, 255).toByte()
                out[d++] = ((c - t2 + 512) shr 10).coerceIn(0, 255).toByte()
                out[d++] = ((c + t3 + 512) shr 10).coerceIn(0, 255).toByte()
                out[d++] = -1
                // With an odd width, the last pair writes only its first pixel.
                if (x + 1 < w) {
                    val c2 = 1192 * ((src[s + 2].toInt() and 0xFF) - 16)
                    out[d++] = ((c2 + t1 + 512) shr 10).coerceIn(0, 255).toByte()
                    out[d++] = ((c2 - t2 + 512) shr 10).coerceIn(0, 255).toByte()
                    out[d++] = ((c2 + t3 + 512) shr 10).coerceIn(0, 255).toByte()
                    out[d++] = -1
                }
                s += 4
                x += 2
            }
        }
        return out
    }

    /** A Y plane, then U and V interleaved at half the resolution. */
    fun nv12(src: ByteArray, w: Int, h: Int): ByteArray {
        val out = ByteArray(w * h * 4)
        val uv = w * h
        var d = 0
        for (y in 0 until h) {
            // Each chroma row serves two Y rows, so rows 0 and 1 both read the row at w*h.
            val row = uv + (y shr 1) * w
            for (x in 0 until w) {
                // Clearing the low bit pairs neighbouring pixels: x=5 and x=4 both read the U,V
                // pair at row+4.
                val base = row + (x and 1.inv())
                pixel(out, d, src[y * w + x].toInt() and 0xFF,
                    src[base].toInt() and 0xFF, src[base + 1].toInt() and 0xFF)
                d += 4
            }
        }
        return out
    }

    fun pixel(out: ByteArray, at: Int, y: Int, u: Int, v: Int) {
        val c = 1192 * (y - 16)
        val dd = u - 128
        val e = v - 128
        out[at] = ((c + 1836 * e + 512) shr 10).coerceIn(0, 255).toByte()
        out[at + 1] = ((c - 218 * dd - 546 * e + 512) shr 10).coerceIn(0, 255).toByte()
        out[at + 2] = ((c + 2163 * dd + 512) shr 10).coerceIn(0, 255).toByte()
        out[at + 3] = -1
    }
}
