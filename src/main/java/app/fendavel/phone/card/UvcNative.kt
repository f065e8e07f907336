/*
 * Binds to the native USB video library. Its calls are handle-based: open turns a file descriptor
 * into a handle; start streams frames in the given format, size and rate to a Sink, one call per
 * frame; then stop and close.
 */
package app.fendavel.phone.card

import android.util.Log
import java.nio.ByteBuffer

/**
 * The native USB video driver, `vit-uvc`.
 */
object UvcNative {

    /**
     * Whether this build's USB video driver loaded.
     */
    val available: Boolean = try {
        // The library loads once, on first use of the object. Throwable is caught so a missing
        // library gives false rather than a failed initializer.
        System.loadLibrary("vit-uvc")
        true
    } catch (e: Throwable) {
        Log.w("UvcNative", "no USB video driver in this build: $e")
        false
    }

    @JvmStatic
    external fun open(fd: Int): Long

    @JvmStatic
    external fun start(handle: Long, format: Int, width: Int, height: Int, fps: Int, sink: Sink): Int

    @JvmStatic
    external fun stop(handle: Long)

    @JvmStatic
    external fun close(handle: Long)

    /** The name of a driver error code. */
    @JvmStatic
    external fun errorName(code: Int): String

    /**
     * Where a card's pictures go, one call per frame.
     */
    fun interface Sink {
        fun onFrame(data: ByteBuffer, format: Int, width: Int, height: Int)
    }
}
