/*
 * Encodes a UiLanguage as code, name and the rtl flag, in that order, in read, write and
 * allocationSize alike.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeUiLanguage: FfiConverterRustBuffer<UiLanguage> {
    override fun read(buf: ByteBuffer): UiLanguage {
        return UiLanguage(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The size is the two strings' sizes plus one boolean, and it must equal what write emits,
     * field for field.
     */
    override fun allocationSize(value: UiLanguage) = (
            FfiConverterString.allocationSize(value.code) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterBoolean.allocationSize(value.rtl)
    )

    override fun write(value: UiLanguage, buf: ByteBuffer) {
            FfiConverterString.write(value.code, buf)
            FfiConverterString.write(value.name, buf)
            FfiConverterBoolean.write(value.rtl, buf)
    }
}
