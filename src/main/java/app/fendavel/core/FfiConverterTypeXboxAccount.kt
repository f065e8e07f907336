/*
 * Passes an XboxAccount as one Long handle rather than as fields. lift wraps a handle, lower takes
 * one from uniffiCloneHandle, and read and write move it as the eight bytes that allocationSize
 * reports.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxAccount: FfiConverter<XboxAccount, Long> {
    override fun lift(value: Long): XboxAccount {
        return XboxAccount(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): XboxAccount {
        return lift(buf.getLong())
    }

    override fun lower(value: XboxAccount): Long {
        return value.uniffiCloneHandle()
    }

    override fun allocationSize(value: XboxAccount) = 8UL

    override fun write(value: XboxAccount, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
