/*
 * Serializes a DeviceTranslation as its text string followed by its optional error string, and
 * rebuilds it in the same order.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeDeviceTranslation: FfiConverterRustBuffer<DeviceTranslation> {
    override fun read(buf: ByteBuffer): DeviceTranslation {
        return app.fendavel.core.DeviceTranslation(
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: DeviceTranslation) = (
            FfiConverterString.allocationSize(value.`text`) +
            FfiConverterOptionalString.allocationSize(value.`error`)
    )

    /**
     * Field order here must match read and allocationSize. Swapping the two writes would make read
     * take the error bytes as the text.
     */
    override fun write(value: DeviceTranslation, buf: ByteBuffer) {
        FfiConverterString.write(value.`text`, buf)
        FfiConverterOptionalString.write(value.`error`, buf)
    }
}
