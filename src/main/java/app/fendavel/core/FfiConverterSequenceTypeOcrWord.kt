/*
 * Serializes List<OcrWord> as a 4-byte element count, then each OcrWord through
 * FfiConverterTypeOcrWord, keeping list order.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeOcrWord: FfiConverterRustBuffer<List<OcrWord>> {
    override fun read(buf: ByteBuffer): List<OcrWord> {
        val len = buf.getInt()
        return List<OcrWord>(len) {
            FfiConverterTypeOcrWord.read(buf)
        }
    }

    override fun allocationSize(value: List<OcrWord>): ULong {
        // These fixed 4 bytes hold the Int count that write puts first, and they are added to the
        // summed per-element sizes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeOcrWord.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<OcrWord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeOcrWord.write(it, buf)
        }
    }
}
