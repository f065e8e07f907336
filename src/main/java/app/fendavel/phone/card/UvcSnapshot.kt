/*
 * Holds one raw card frame and decodes it only on demand. rgba converts YUY2 and NV12 through
 * UvcPixels, and decodes MJPEG with BitmapFactory. preview gives a small bitmap; for a JPEG it
 * decodes straight to a reduced size, reusing a bitmap from PreviewBitmaps when one fits.
 */
package app.fendavel.phone.card

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.fendavel.phone.read.Reader
import app.fendavel.phone.read.Snapshot
import java.nio.ByteBuffer

/** The frame [kind] names turned into RGBA — kept as the code they came in,
 *  and decoded only when something asks to read them. */
class UvcSnapshot(
    private val bytes: ByteArray,
    private val kind: UvcFormats.Kind,
    override val width: Int,
    override val height: Int,
) : Snapshot {

    override fun rgba(): ByteArray = when (kind) {
        UvcFormats.Kind.YUY2 -> UvcPixels.yuy2(bytes, width, height)
        UvcFormats.Kind.NV12 -> UvcPixels.nv12(bytes, width, height)
        UvcFormats.Kind.MJPEG -> jpeg()
    }

    /** A small bitmap for the screen. A JPEG is scaled down by the decoder
     *  as it decodes, into a reused bitmap when one fits. */
    fun preview(): Bitmap? {
        if (kind != UvcFormats.Kind.MJPEG) return Reader.small(rgba(), width, height)
        val preview = Reader.previewWidth
        var sample = 1
        // The power of two grows while half the width would still be at least the preview width.
        // For width 1920 and preview width 320, it stops at 4, since 1920/8 = 240 < 320, so w =
        // 480.
        while (width / (sample * 2) >= preview) sample *= 2
        // Rounding up here matches the decoder's rounding for sizes that don't divide evenly.
        val w = (width + sample - 1) / sample
        val h = (height + sample - 1) / sample
        val (key, held) = PreviewBitmaps.take(w, h)
        fun decode(inBitmap: Bitmap?): Bitmap? {
            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inSampleSize = sample
                inMutable = true
                this.inBitmap = inBitmap
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        }
        // If the held bitmap can't be reused, the decode throws and is retried into a new bitmap.
        // A null result returns null.
        val large = try { decode(held) }
            catch (e: IllegalArgumentException) { decode(null) }
            ?: return null
        // The decoded bitmap goes back to PreviewBitmaps, so a later preview of the same size can
        // reuse it.
        PreviewBitmaps.put(key, large)
        return large
    }

    private fun jpeg(): ByteArray {
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IllegalStateException("a JPEG frame that doesn't decode")
        // A JPEG whose decoded size differs from the declared one is scaled to it, and the
        // unscaled bitmap is recycled.
        val bitmap = if (decoded.width == width && decoded.height == height) decoded
        else Bitmap.createScaledBitmap(decoded, width, height, true).also { decoded.recycle() }
        val out = ByteBuffer.allocate(bitmap.byteCount)
        // For ARGB_8888, this writes the pixels as R, G, B, A bytes, the same layout UvcPixels
        // produces.
        bitmap.copyPixelsToBuffer(out)
        bitmap.recycle()
        return out.array()
    }
}
