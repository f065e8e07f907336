package app.fendavel.core

import java.nio.ByteBuffer

/**
 * A list of AreaWords: an Int count, then the items in order.
 */
public object FfiConverterSequenceTypeAreaWords : FfiConverterRustBuffer<List<AreaWords>> {
    override fun read(buf: ByteBuffer): List<AreaWords> = List(buf.getInt()) { FfiConverterTypeAreaWords.read(buf) }

    override fun allocationSize(value: List<AreaWords>): ULong = 4UL + value.sumOf { FfiConverterTypeAreaWords.allocationSize(it) }

    override fun write(value: List<AreaWords>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterTypeAreaWords.write(it, buf) }
    }
}
