/*
 * Reads and writes List<TvInfo> as an Int element count, then each TvInfo via
 * FfiConverterTypeTvInfo, in list order.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeTvInfo: FfiConverterRustBuffer<List<TvInfo>> {
    override fun read(buf: ByteBuffer): List<TvInfo> {
        val len = buf.getInt()
        return List<TvInfo>(len) {
            FfiConverterTypeTvInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<TvInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTvInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TvInfo>, buf: ByteBuffer) {
        // Writing the size first lets read know how many TvInfo values follow in the buffer.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeTvInfo.write(it, buf)
        }
    }
}
