/*
 * Reads and writes List<Language> as an Int length prefix followed by each element's
 * FfiConverterTypeLanguage encoding.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeLanguage: FfiConverterRustBuffer<List<Language>> {
    override fun read(buf: ByteBuffer): List<Language> {
        val len = buf.getInt()
        return List<Language>(len) {
            FfiConverterTypeLanguage.read(buf)
        }
    }

    override fun allocationSize(value: List<Language>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeLanguage.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Language>, buf: ByteBuffer) {
        // The count goes first because read takes it from the buffer before decoding any element,
        // and an empty list writes just this zero.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeLanguage.write(it, buf)
        }
    }
}
