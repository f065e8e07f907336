/*
 * Passes StreamMeter objects as 8-byte handles. Lowering gives a cloned handle, and lifting wraps
 * any handle in a new StreamMeter with no lookup table or tag-bit check.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeStreamMeter: FfiConverter<StreamMeter, Long> {

    override fun lower(value: StreamMeter): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): StreamMeter {
        return StreamMeter(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): StreamMeter {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: StreamMeter) = 8UL

    override fun write(value: StreamMeter, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
