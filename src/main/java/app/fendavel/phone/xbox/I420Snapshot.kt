/*
 * Converts a WebRTC I420 frame into an RGBA byte array row by row, then hands the pixels to a
 * shared Levels object, which adjusts them in place. levels reports that object's shown value.
 * Reading the pixels releases the frame buffer whether the conversion succeeds or fails.
 */
package app.fendavel.phone.xbox

import app.fendavel.phone.read.Levels
import app.fendavel.phone.read.Snapshot

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

import org.webrtc.VideoFrame

/** A WebRTC I420 frame as RGBA pixels. The frame is released once converted. */
class I420Snapshot(
    private val i420: VideoFrame.I420Buffer,
    private val levelState: Levels,
) : Snapshot {
    override val width = i420.width
    override val height = i420.height

    // Fixed-point (x1024) YUV to RGB conversion, one chroma sample per 2x2 block.
    override fun rgba(): ByteArray = try {
        val rgba = ByteArray(width * height * 4)
        val w = width
        val h = height
        // The chroma planes hold one sample per two pixels, rounded up, so a width of 5 gives 3.
        val cw = (w + 1) / 2
        val yRow = ByteArray(w)
        val uRow = ByteArray(cw)
        val vRow = ByteArray(cw)
        // The duplicates have their own positions, so seeking here leaves the frame's buffers
        // unmoved.
        val ySrc = i420.dataY.duplicate()
        val uSrc = i420.dataU.duplicate()
        val vSrc = i420.dataV.duplicate()
        var o = 0
        for (row in 0 until h) {
            ySrc.position(row * i420.strideY)
            ySrc.get(yRow)
            // U and V are read only on even rows, so rows 2k and 2k+1 share the same chroma row.
            if ((row and 1) == 0) {
                uSrc.position((row shr 1) * i420.strideU)
                uSrc.get(uRow)
                vSrc.position((row shr 1) * i420.strideV)
                vSrc.get(vRow)
            }
            for (col in 0 until w) {
                val y = yRow[col].toInt() and 0xFF
                val c = (col shr 1)
                val u = (uRow[c].toInt() and 0xFF) - 128
                val v = (vRow[c].toInt() and 0xFF) - 128
                // Luma is treated as video range, so 16 maps to black, and the added 512 rounds
                // the shift. For example, y 235 with no chroma gives (219*1192+512) shr 10 = 255.
                val yy = (y.coerceAtLeast(16) - 16) * 1192 + 512
                rgba[o] = (((yy + 1836 * v) shr 10).coerceIn(0, 255)).toByte()
                rgba[o + 1] = (((yy - 218 * u - 546 * v) shr 10).coerceIn(0, 255)).toByte()
                rgba[o + 2] = (((yy + 2163 * u) shr 10).coerceIn(0, 255)).toByte()
                rgba[o + 3] = 0xFF.toByte()
                o += 4
            }
        }
        levelState.apply(rgba, w, h)
        rgba
    } finally {
        // I420Buffer is reference counted; release it once read.
        i420.release()
    }
    override fun levels() = levelState.shown
}
