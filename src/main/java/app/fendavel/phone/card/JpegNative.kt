/*
 * Loads the native JPEG library once, when the object is first used, and records whether decoding
 * can be used at all. The handle returned by attach for a surface is what draw and detach take.
 */
package app.fendavel.phone.card

import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer

/**
 * Bridge to the native JPEG decoder in the "vit-jpeg" library. Loading is guarded because the
 * library may be absent from a build; then [available] is false.
 */
internal object JpegNative {

    /** Whether the library loaded AND its native [available] check returned true. */
    val available: Boolean
    init {
        available = try {
            System.loadLibrary("vit-jpeg")
            // This native call runs only after loadLibrary succeeded. Any throwable from either
            // step leaves available false instead of crashing the caller.
            available()
        } catch (t: Throwable) { // e.g. UnsatisfiedLinkError (missing lib), SecurityException
            Log.i("JpegNative", "no native JPEG decoder in this build: $t")
            false
        }
    }

    @JvmStatic private external fun available(): Boolean
    /**
     * Callers should check available first, because without the loaded library these external
     * calls cannot be linked.
     */
    @JvmStatic external fun attach(surface: Surface, width: Int, height: Int): Long
    @JvmStatic external fun draw(handle: Long, jpeg: ByteBuffer, len: Int): Boolean
    @JvmStatic external fun detach(handle: Long)
}
