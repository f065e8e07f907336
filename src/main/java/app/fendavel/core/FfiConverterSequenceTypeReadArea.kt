/*
 * Maps List<ReadArea> onto a buffer as an Int count followed by each ReadArea encoded by
 * FfiConverterTypeReadArea.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeReadArea: FfiConverterRustBuffer<List<ReadArea>> {
    override fun read(buf: ByteBuffer): List<ReadArea> {
        val len = buf.getInt()
        // Elements are decoded in index order, each advancing the shared buffer position, so the
        // result keeps the order that write used.
        return List<ReadArea>(len) {
            FfiConverterTypeReadArea.read(buf)
        }
    }

    override fun allocationSize(value: List<ReadArea>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeReadArea.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ReadArea>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeReadArea.write(it, buf)
        }
    }
}
