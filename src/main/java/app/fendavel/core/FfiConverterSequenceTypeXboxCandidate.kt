/*
 * Converts a list of XboxCandidate values to and from a byte buffer. The list is laid out as a
 * 4-byte signed count followed by each element, encoded in list order by
 * FfiConverterTypeXboxCandidate.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeXboxCandidate: FfiConverterRustBuffer<List<XboxCandidate>> {
    override fun read(buf: ByteBuffer): List<XboxCandidate> {
        val len = buf.getInt()
        return List<XboxCandidate>(len) {
            FfiConverterTypeXboxCandidate.read(buf)
        }
    }

    override fun allocationSize(value: List<XboxCandidate>): ULong {
        val sizeForLength = 4UL
        // Element sizes are summed one by one. For example, elements of 10 and 12 bytes give a
        // total of 4 + 22 = 26.
        val sizeForItems = value.map { FfiConverterTypeXboxCandidate.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<XboxCandidate>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeXboxCandidate.write(it, buf)
        }
    }
}
