/*
 * Stores an XboxRefusal as a 4-byte Int equal to its ordinal plus one. read undoes the offset, and
 * tags outside 1 to the number of constants throw.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxRefusal: FfiConverterRustBuffer<XboxRefusal> {
    override fun read(buf: ByteBuffer) = try {
        XboxRefusal.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: XboxRefusal) = 4UL

    override fun write(value: XboxRefusal, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
