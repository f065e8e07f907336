/*
 * Wraps one captured frame buffer so callers can take an independent byte copy of it along with
 * its format and size.
 */
package app.fendavel.phone.card

import app.fendavel.phone.read.Frame
import java.nio.ByteBuffer

/**
 * One captured UVC frame as a [Frame]: the frame's bytes in the camera's format, copied out
 * whole on [snapshot].
 */
class UvcFrame(
    private val data: ByteBuffer,
    private val kind: UvcFormats.Kind,
    private val width: Int,
    private val height: Int,
) : Frame {

    override fun snapshot(): UvcSnapshot {
        // duplicate shares the bytes but has its own position, so copying leaves the original
        // buffer's position untouched.
        val dup = data.duplicate()
        // rewind copies from the start of the buffer up to its limit, wherever the last read left
        // the position.
        dup.rewind()
        val out = ByteArray(dup.remaining())
        dup.get(out)
        return UvcSnapshot(out, kind, width, height)
    }
}
