package app.fendavel.core

import java.nio.ByteBuffer

/**
 * A Boolean crosses as one byte: 0 is false, anything else true.
 */
public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte): Boolean = value.toInt() != 0

    override fun read(buf: ByteBuffer) = lift(buf.get())

    override fun lower(value: Boolean): Byte = if (value) 1 else 0

    override fun allocationSize(value: Boolean) = 1UL

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}
