package app.fendavel.core

import java.nio.ByteBuffer

object FfiConverterUShort: FfiConverter<UShort, Short> {
    /**
     * This reinterprets the bits, so Short -1 lifts to 65535.
     */
    override fun lift(value: Short): UShort {
        return value.toUShort()
    }

    // Lifts a value that arrives widened to an Int; only the low 16 bits are kept.
    fun lift(value: Int): UShort {
        return value.toShort().toUShort()
    }

    override fun read(buf: ByteBuffer): UShort {
        return lift(buf.getShort())
    }

    override fun lower(value: UShort): Short {
        return value.toShort()
    }

    /**
     * This matches the two bytes that putShort writes and getShort reads, so buffer offsets stay
     * aligned.
     */
    override fun allocationSize(value: UShort) = 2UL

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}
