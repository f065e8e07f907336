/*
 * Encodes a List<FoundTv> as a 4-byte count followed by each element from FfiConverterTypeFoundTv,
 * in list order.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeFoundTv: FfiConverterRustBuffer<List<FoundTv>> {
    override fun read(buf: ByteBuffer): List<FoundTv> {
        // The count read here sets how many elements are then decoded, one after another, from the
        // same buffer.
        val len = buf.getInt()
        return List<FoundTv>(len) {
            FfiConverterTypeFoundTv.read(buf)
        }
    }

    override fun allocationSize(value: List<FoundTv>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeFoundTv.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<FoundTv>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeFoundTv.write(it, buf)
        }
    }
}
