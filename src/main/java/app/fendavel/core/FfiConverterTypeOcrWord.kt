/*
 * Encodes an OcrWord into a ByteBuffer and decodes it back by handing each field to its own
 * converter. read, write and allocationSize all walk the fields in the same order: line, text, x,
 * y, w, h.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeOcrWord : FfiConverterRustBuffer<OcrWord> {
    override fun read(buf: ByteBuffer): OcrWord {
        // Arguments are evaluated in written order, and that order must match write below, or
        // later fields decode from the wrong bytes.
        return OcrWord(
            line = FfiConverterUInt.read(buf),
            text = FfiConverterString.read(buf),
            x = FfiConverterDouble.read(buf),
            y = FfiConverterDouble.read(buf),
            w = FfiConverterDouble.read(buf),
            h = FfiConverterDouble.read(buf),
        )
    }

    /**
     * Adds up each field's encoded size so the total covers everything write puts.
     */
    override fun allocationSize(value: OcrWord) = (
            FfiConverterUInt.allocationSize(value.line) +
                    FfiConverterString.allocationSize(value.text) +
                    FfiConverterDouble.allocationSize(value.x) +
                    FfiConverterDouble.allocationSize(value.y) +
                    FfiConverterDouble.allocationSize(value.w) +
                    FfiConverterDouble.allocationSize(value.h)
            )

    override fun write(value: OcrWord, buf: ByteBuffer) {
        FfiConverterUInt.write(value.line, buf)
        FfiConverterString.write(value.text, buf)
        FfiConverterDouble.write(value.x, buf)
        FfiConverterDouble.write(value.y, buf)
        FfiConverterDouble.write(value.w, buf)
        FfiConverterDouble.write(value.h, buf)
    }
}
