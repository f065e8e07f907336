/*
 * Moves TvInfo through the buffer as two strings, id then name, followed by two booleans, online
 * then on; read, allocationSize and write all keep that order.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeTvInfo: FfiConverterRustBuffer<TvInfo> {
    /**
     * Values reach the constructor by position, so swapping the two Boolean reads would still
     * compile but would mix up online and on.
     */
    override fun read(buf: ByteBuffer): TvInfo {
        return TvInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: TvInfo) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterBoolean.allocationSize(value.online) +
            FfiConverterBoolean.allocationSize(value.on)
    )

    override fun write(value: TvInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterBoolean.write(value.online, buf)
            FfiConverterBoolean.write(value.on, buf)
    }
}
