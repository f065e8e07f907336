/*
 * Converts a TranslatedLine to and from a ByteBuffer, reading and writing area, en, text, error,
 * cached, atMs and json in that order through per-field converters. error is the one nullable
 * field and goes through the optional-string converter. allocationSize adds the same seven field
 * sizes.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeTranslatedLine : FfiConverterRustBuffer<TranslatedLine> {
    override fun read(buf: ByteBuffer): TranslatedLine {
        // Reads follow argument order and must match write. Three plain strings come before the
        // optional one.
        return TranslatedLine(
            area = FfiConverterString.read(buf),
            en = FfiConverterString.read(buf),
            text = FfiConverterString.read(buf),
            error = FfiConverterOptionalString.read(buf),
            cached = FfiConverterBoolean.read(buf),
            atMs = FfiConverterULong.read(buf),
            json = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: TranslatedLine) = (
            FfiConverterString.allocationSize(value.area) +
                    FfiConverterString.allocationSize(value.en) +
                    FfiConverterString.allocationSize(value.text) +
                    FfiConverterOptionalString.allocationSize(value.error) +
                    FfiConverterBoolean.allocationSize(value.cached) +
                    FfiConverterULong.allocationSize(value.atMs) +
                    FfiConverterString.allocationSize(value.json)
            )

    override fun write(value: TranslatedLine, buf: ByteBuffer) {
        FfiConverterString.write(value.area, buf)
        FfiConverterString.write(value.en, buf)
        FfiConverterString.write(value.text, buf)
        // error sits between text and cached, and moving it would misplace every later field.
        FfiConverterOptionalString.write(value.error, buf)
        FfiConverterBoolean.write(value.cached, buf)
        FfiConverterULong.write(value.atMs, buf)
        FfiConverterString.write(value.json, buf)
    }
}
