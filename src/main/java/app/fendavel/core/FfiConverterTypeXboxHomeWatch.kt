/*
 * Passes an XboxHomeWatch as a Long handle. write puts the value from uniffiCloneHandle into 8
 * bytes, and read wraps the stored Long in a new XboxHomeWatch through UniffiWithHandle.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxHomeWatch: FfiConverter<XboxHomeWatch, Long> {
    override fun lower(value: XboxHomeWatch): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): XboxHomeWatch {
        return XboxHomeWatch(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: XboxHomeWatch) = 8UL

    override fun write(value: XboxHomeWatch, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
