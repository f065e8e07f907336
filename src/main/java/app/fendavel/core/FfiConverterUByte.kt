/*
 * Carries unsigned bytes across the native boundary as signed Bytes with the same eight bits, so
 * 255u lowers to -1 and lifts back to 255u.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterUByte: FfiConverter<UByte, Byte> {
    override fun lift(value: Byte): UByte {
        return value.toUByte()
    }

    /**
     * Only the low eight bits of the Int survive, so 256 lifts to 0u.
     */
    fun lift(value: Int): UByte {
        return value.toUByte()
    }

    override fun read(buf: ByteBuffer): UByte {
        return lift(buf.get())
    }

    override fun lower(value: UByte): Byte {
        return value.toByte()
    }

    override fun allocationSize(value: UByte) = 1UL

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}
