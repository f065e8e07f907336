/*
 * Encodes a list of XboxConsoleInfo as a 4-byte count followed by each element, written through
 * FfiConverterTypeXboxConsoleInfo. read relies on that count to know how many elements to decode.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeXboxConsoleInfo: FfiConverterRustBuffer<List<XboxConsoleInfo>> {
    override fun read(buf: ByteBuffer): List<XboxConsoleInfo> {
        val len = buf.getInt()
        return List<XboxConsoleInfo>(len) {
            FfiConverterTypeXboxConsoleInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<XboxConsoleInfo>): ULong {
        val sizeForLength = 4UL
        // An empty list still needs 4 bytes for its count, so the total is never below 4.
        val sizeForItems = value.map { FfiConverterTypeXboxConsoleInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<XboxConsoleInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeXboxConsoleInfo.write(it, buf)
        }
    }
}
