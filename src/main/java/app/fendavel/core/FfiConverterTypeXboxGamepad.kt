/*
 * Encodes an XboxGamepad as its seven fields back to back, with no tag or length: buttons, the
 * four signed stick axes lx, ly, rx and ry, then the unsigned lt and rt. read passes the values to
 * the constructor by position, so its order, write's order and the allocationSize sum must stay in
 * step.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxGamepad: FfiConverterRustBuffer<XboxGamepad> {
    override fun read(buf: ByteBuffer): XboxGamepad {
        return XboxGamepad(
            FfiConverterUShort.read(buf),
            FfiConverterShort.read(buf),
            FfiConverterShort.read(buf),
            FfiConverterShort.read(buf),
            FfiConverterShort.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterUShort.read(buf),
        )
    }

    override fun allocationSize(value: XboxGamepad) = (
            FfiConverterUShort.allocationSize(value.`buttons`) +
            FfiConverterShort.allocationSize(value.`lx`) +
            FfiConverterShort.allocationSize(value.`ly`) +
            FfiConverterShort.allocationSize(value.`rx`) +
            FfiConverterShort.allocationSize(value.`ry`) +
            FfiConverterUShort.allocationSize(value.`lt`) +
            FfiConverterUShort.allocationSize(value.`rt`)
    )

    /**
     * Nothing marks where one field ends, so reordering a write here without changing read would
     * silently swap stick or trigger values.
     */
    override fun write(value: XboxGamepad, buf: ByteBuffer) {
        FfiConverterUShort.write(value.`buttons`, buf)
        FfiConverterShort.write(value.`lx`, buf)
        FfiConverterShort.write(value.`ly`, buf)
        FfiConverterShort.write(value.`rx`, buf)
        FfiConverterShort.write(value.`ry`, buf)
        FfiConverterUShort.write(value.`lt`, buf)
        FfiConverterUShort.write(value.`rt`, buf)
    }
}
