/*
 * Encodes an XboxHomeCheck as action, paused flag, optional focus, nextMs and result, in that
 * fixed order with no tags between them. read passes the decoded values to the constructor by
 * position, so write and allocationSize must list the fields in the same sequence.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxHomeCheck: FfiConverterRustBuffer<XboxHomeCheck> {
    override fun read(buf: ByteBuffer): XboxHomeCheck {
        return XboxHomeCheck(
            FfiConverterTypeXboxHomeAction.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The action always adds 4. The other fields depend on their own converters, so a longer
     * result string, for example, raises the total.
     */
    override fun allocationSize(value: XboxHomeCheck) = (
            FfiConverterTypeXboxHomeAction.allocationSize(value.`action`) +
            FfiConverterBoolean.allocationSize(value.`paused`) +
            FfiConverterOptionalString.allocationSize(value.`focus`) +
            FfiConverterUInt.allocationSize(value.`nextMs`) +
            FfiConverterString.allocationSize(value.`result`)
    )

    override fun write(value: XboxHomeCheck, buf: ByteBuffer) {
        FfiConverterTypeXboxHomeAction.write(value.`action`, buf)
        FfiConverterBoolean.write(value.`paused`, buf)
        FfiConverterOptionalString.write(value.`focus`, buf)
        FfiConverterUInt.write(value.`nextMs`, buf)
        FfiConverterString.write(value.`result`, buf)
    }
}
