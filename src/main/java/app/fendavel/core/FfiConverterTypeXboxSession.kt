/*
 * Passes an XboxSession across as an 8-byte Long handle. write stores the value from
 * uniffiCloneHandle, and read wraps the stored Long in a new XboxSession via UniffiWithHandle.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxSession: FfiConverter<XboxSession, Long> {
    override fun lower(value: XboxSession): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): XboxSession {
        return XboxSession(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: XboxSession) = 8UL

    override fun write(value: XboxSession, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
