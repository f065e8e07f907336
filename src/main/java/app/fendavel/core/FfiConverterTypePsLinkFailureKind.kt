/*
 * Encodes PsLinkFailureKind as a 4-byte integer equal to its ordinal plus one, so the first
 * constant is written as 1.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypePsLinkFailureKind: FfiConverterRustBuffer<PsLinkFailureKind> {
    override fun read(buf: ByteBuffer) = try {
        // A read value of 0, or one past the last constant, is rethrown as a RuntimeException.
        PsLinkFailureKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: PsLinkFailureKind) = 4UL

    override fun write(value: PsLinkFailureKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
