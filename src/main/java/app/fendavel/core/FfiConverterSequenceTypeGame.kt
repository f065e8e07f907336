/*
 * Converts List<Game> to and from a buffer as a 4-byte Int count, then the elements written and
 * read in order by FfiConverterTypeGame.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeGame: FfiConverterRustBuffer<List<Game>> {
    override fun read(buf: ByteBuffer): List<Game> {
        val len = buf.getInt()
        return List<Game>(len) {
            FfiConverterTypeGame.read(buf)
        }
    }

    override fun allocationSize(value: List<Game>): ULong {
        val sizeForLength = 4UL
        // Two elements of 12 bytes each give 4 + 24 = 28 bytes, and an empty list needs only the
        // 4.
        val sizeForItems = value.map { FfiConverterTypeGame.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Game>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeGame.write(it, buf)
        }
    }
}
