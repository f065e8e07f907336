/*
 * Stores an XboxHomeAction as a 4-byte Int equal to its ordinal plus one, so the first constant is
 * 1. read subtracts one, and a tag of 0 or one past the last constant throws.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxHomeAction: FfiConverterRustBuffer<XboxHomeAction> {
    override fun read(buf: ByteBuffer) = try {
        XboxHomeAction.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: XboxHomeAction) = 4UL

    override fun write(value: XboxHomeAction, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
