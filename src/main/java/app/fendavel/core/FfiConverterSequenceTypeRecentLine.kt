/*
 * Encodes List<RecentLine> as a 4-byte count plus each element from FfiConverterTypeRecentLine,
 * and read, allocationSize and write must agree on this layout.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeRecentLine: FfiConverterRustBuffer<List<RecentLine>> {
    override fun read(buf: ByteBuffer): List<RecentLine> {
        val len = buf.getInt()
        return List<RecentLine>(len) {
            FfiConverterTypeRecentLine.read(buf)
        }
    }

    override fun allocationSize(value: List<RecentLine>): ULong {
        val sizeForLength = 4UL
        // For instance, three elements of 8 bytes each need 4 + 24 = 28 bytes.
        val sizeForItems = value.map { FfiConverterTypeRecentLine.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RecentLine>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeRecentLine.write(it, buf)
        }
    }
}
