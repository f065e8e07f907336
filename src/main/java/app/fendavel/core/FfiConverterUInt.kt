/*
 * Maps a Kotlin UInt to a 4-byte Int and back, keeping the bits unchanged.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterUInt : FfiConverter<UInt, Int> {
    /**
     * toUInt keeps the bits, so an Int of -1 lifts to 4294967295u.
     */
    override fun lift(value: Int): UInt = value.toUInt()

    override fun read(buf: ByteBuffer) = lift(buf.getInt())

    override fun lower(value: UInt): Int = value.toInt()

    override fun allocationSize(value: UInt) = 4UL

    override fun write(
        value: UInt,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.toInt())
    }
}
