/*
 * Serializes a PsLinkedConsole as two strings, host and nickname, then three byte arrays, mac,
 * registKey and rpKey. read, write and allocationSize must all keep this same field order, since
 * the buffer carries no field tags.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypePsLinkedConsole: FfiConverterRustBuffer<PsLinkedConsole> {
    override fun read(buf: ByteBuffer): PsLinkedConsole {
        return app.fendavel.core.PsLinkedConsole(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    /**
     * The total is the sum of each field's own encoded size, so it matches exactly what write puts
     * into the buffer.
     */
    override fun allocationSize(value: PsLinkedConsole) = (
            FfiConverterString.allocationSize(value.`host`) +
            FfiConverterString.allocationSize(value.`nickname`) +
            FfiConverterByteArray.allocationSize(value.`mac`) +
            FfiConverterByteArray.allocationSize(value.`registKey`) +
            FfiConverterByteArray.allocationSize(value.`rpKey`)
    )

    override fun write(value: PsLinkedConsole, buf: ByteBuffer) {
        FfiConverterString.write(value.`host`, buf)
        FfiConverterString.write(value.`nickname`, buf)
        FfiConverterByteArray.write(value.`mac`, buf)
        FfiConverterByteArray.write(value.`registKey`, buf)
        FfiConverterByteArray.write(value.`rpKey`, buf)
    }
}
