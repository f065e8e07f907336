/*
 * Serializes a Language as three length-prefixed UTF-8 strings and then one rtl byte, and back
 * again; read and write must keep the same sequence.
 */
package app.fendavel.core

import java.nio.ByteBuffer

/**
 * A Language's fields in declaration order: code, name, native, rtl.
 */
public object FfiConverterTypeLanguage : FfiConverterRustBuffer<Language> {
    override fun read(buf: ByteBuffer) = Language(
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterBoolean.read(buf),
    )

    /**
     * For code "en" and name and native "English", this gives 10, 25, 25 and 1, so 61 bytes are
     * reserved, although write uses only 29.
     */
    override fun allocationSize(value: Language) = (
            FfiConverterString.allocationSize(value.code) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.`native`) +
            FfiConverterBoolean.allocationSize(value.rtl)
    )

    override fun write(value: Language, buf: ByteBuffer) {
        FfiConverterString.write(value.code, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterString.write(value.`native`, buf)
        FfiConverterBoolean.write(value.rtl, buf)
    }
}
