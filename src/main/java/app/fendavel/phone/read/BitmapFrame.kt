/*
 * Wraps a Bitmap as a Frame: snapshot takes an immutable ARGB_8888 copy at once, and the returned
 * Snapshot reports that copy's size and hands out its raw pixel bytes.
 */
package app.fendavel.phone.read

import android.graphics.Bitmap
import java.nio.ByteBuffer

class BitmapFrame(private val bitmap: Bitmap) : Frame {

    override fun snapshot(): Snapshot {
        // Copying here means later drawing into the source bitmap doesn't reach the snapshot.
        val copy = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        return object : Snapshot {

            override val width = copy.width
            override val height = copy.height

            // The copy is recycled once its pixels have been read.
            override fun rgba(): ByteArray {
                val buffer = ByteBuffer.allocate(copy.byteCount)
                copy.copyPixelsToBuffer(buffer)
                copy.recycle()
                return buffer.array()
            }
        }
    }
}
