package app.fendavel.core

import java.nio.ByteBuffer

/**
 * A list of CropWord: an Int count, then the items in order.
 */
public object FfiConverterSequenceTypeCropWord : FfiConverterRustBuffer<List<CropWord>> {
    override fun read(buf: ByteBuffer): List<CropWord> = List(buf.getInt()) { FfiConverterTypeCropWord.read(buf) }

    override fun allocationSize(value: List<CropWord>): ULong = 4UL + value.sumOf { FfiConverterTypeCropWord.allocationSize(it) }

    override fun write(value: List<CropWord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterTypeCropWord.write(it, buf) }
    }
}
