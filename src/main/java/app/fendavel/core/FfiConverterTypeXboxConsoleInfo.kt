/*
 * Encodes XboxConsoleInfo as four strings (id, name, kind, power) followed by the asleep flag, and
 * read, allocationSize and write all follow that order.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxConsoleInfo: FfiConverterRustBuffer<XboxConsoleInfo> {
    /**
     * Four String reads in a row pass values to the constructor by position. Reordering id, name,
     * kind or power here would still compile but would put each string in the wrong field.
     */
    override fun read(buf: ByteBuffer): XboxConsoleInfo {
        return XboxConsoleInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: XboxConsoleInfo) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.kind) +
            FfiConverterString.allocationSize(value.power) +
            FfiConverterBoolean.allocationSize(value.asleep)
    )

    override fun write(value: XboxConsoleInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterString.write(value.kind, buf)
            FfiConverterString.write(value.power, buf)
            FfiConverterBoolean.write(value.asleep, buf)
    }
}
