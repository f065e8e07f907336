/*
 * Turns a WebRTC VideoFrame into snapshots by converting its buffer to I420, shrinking frames
 * taller than MAX_HEIGHT first. snapshot copies the Y, U and V planes into a YuvSnapshot and then
 * releases the I420 buffer. snapshotLater instead hands the buffer to an I420Snapshot without
 * releasing it here.
 */
package app.fendavel.phone.xbox

import android.graphics.Rect

import app.fendavel.phone.read.Frame
import app.fendavel.phone.read.Levels
import app.fendavel.phone.read.Snapshot
import app.fendavel.phone.read.YuvSnapshot

import java.nio.ByteBuffer

import org.webrtc.VideoFrame

/**
 * An Xbox WebRTC video frame, read as I420 planes.
 */
class XboxFrame(private val frame: VideoFrame, private val levels: Levels) : Frame {
    override fun snapshot(): Snapshot {
        // A null conversion makes snapshot throw IllegalStateException, while snapshotLater
        // reports it as null.
        val i420 = i420() ?: error("no I420 picture")
        return try {
            YuvSnapshot(
                pic = Rect(0, 0, i420.width, i420.height),
                y = bytes(i420.dataY, i420.strideY * i420.height),
                yRow = i420.strideY,
                yPix = 1,
                u = bytes(i420.dataU, i420.strideU * ((i420.height + 1) / 2)),
                v = bytes(i420.dataV, i420.strideV * ((i420.height + 1) / 2)),
                cRow = i420.strideU,
                cPix = 1,
                levels = levels,
            )
        } finally { i420.release() }
    }

    /**
     * The callback runs at once, on this thread, with null when conversion throws a
     * RuntimeException or yields null.
     */
    override fun snapshotLater(done: (Snapshot?) -> Unit) = done((try { i420() } catch (e: RuntimeException) { null })?.let { I420Snapshot(it, levels) })

    // Frames taller than MAX_HEIGHT are downscaled to it, keeping the aspect ratio
    // with an even width; smaller frames are converted as they are.
    private fun i420(): VideoFrame.I420Buffer? {
        val source = frame.buffer
        if (source.height <= MAX_HEIGHT) return source.toI420()
        // The product is taken as a Long so that it cannot overflow, and "and -2" clears the low
        // bit. For example, 1366x1200 gives 1366*1080/1200 = 1229, which becomes 1228.
        val width = (source.width * MAX_HEIGHT.toLong() / source.height).toInt() and -2
        val scaled = source.cropAndScale(0, 0, source.width, source.height, width, MAX_HEIGHT)
        // The scaled buffer is released once converted, whether or not toI420 succeeds.
        return try { scaled.toI420() } finally { scaled.release() }
    }

    /** Copies up to [size] bytes of a plane, from its start. */
    private fun bytes(b: ByteBuffer, size: Int): ByteArray {
        // duplicate leaves the frame buffer's own position untouched, and rewind reads from the
        // plane start.
        val r = b.duplicate().also { it.rewind() }
        // Capping at remaining keeps get from underflowing when the plane is shorter than stride
        // times rows.
        val out = ByteArray(minOf(size, r.remaining()))
        r.get(out)
        return out
    }

    companion object {
        const val MAX_HEIGHT = 1080
    }
}
