/*
 * Wraps a decoded Image as a Frame whose snapshot copies the three YUV planes into byte arrays. It
 * keeps their row and pixel strides, the crop rectangle and the levels, so the snapshot does not
 * share the Image's buffers.
 */
package app.fendavel.phone.read

import android.graphics.Rect
import android.media.Image
import java.nio.ByteBuffer

class YuvFrame(private val image: Image, private val levels: Levels = Levels.ps5()) : Frame {
    override fun snapshot(): Snapshot {
        // An empty crop rectangle is replaced by the full image bounds.
        val crop = image.cropRect.takeIf { !it.isEmpty } ?: Rect(0, 0, image.width, image.height)
        val planes = image.planes
        val yBytes = bytes(planes[0].buffer)
        val yRowStride = planes[0].rowStride
        val yPixelStride = planes[0].pixelStride
        val uBytes = bytes(planes[1].buffer)
        val vBytes = bytes(planes[2].buffer)
        // Both chroma planes share one layout, so plane 1's strides describe both.
        val uvRowStride = planes[1].rowStride
        val uvPixelStride = planes[1].pixelStride
        return YuvSnapshot(
            crop,
            yBytes, yRowStride, yPixelStride,
            uBytes, vBytes, uvRowStride, uvPixelStride,
            levels,
        )
    }

    private fun bytes(b: ByteBuffer): ByteArray {
        // Copying through a duplicate leaves the Image buffer's position untouched, and rewinding
        // copies from index 0 up to the limit, whatever position the buffer had.
        val d = b.duplicate()
        d.rewind()
        return ByteArray(d.remaining()).also { d.get(it) }
    }
}
