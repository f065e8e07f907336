/*
 * Turns XboxTokenListener values into 64-bit handles for the native side and back. A Rust-backed
 * XboxTokenListenerImpl hands over a cloned handle. Any other implementation is stored in
 * handleMap, and its key travels instead.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxTokenListener : FfiConverter<XboxTokenListener, Long> {
    internal val handleMap = UniffiHandleMap<XboxTokenListener>()

    override fun lower(value: XboxTokenListener): Long {
        if (value is XboxTokenListenerImpl) {
            return value.uniffiCloneHandle()
        } else {
            // Each lower of a Kotlin implementation adds a new map entry, and lifting that handle
            // takes the entry back out of the map.
            return handleMap.insert(value)
        }
    }

    override fun lift(value: Long): XboxTokenListener {
        // Handles with the low bit clear belong to Rust-side objects; set ones come from the handle map
        return if ((value and 1L) == 0L) {
            XboxTokenListenerImpl(UniffiWithHandle, value)
        } else {
            handleMap.remove(value)
        }
    }
    /**
     * Reads exactly eight bytes, which matches allocationSize and write.
     */
    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: XboxTokenListener) = 8UL

    override fun write(value: XboxTokenListener, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
