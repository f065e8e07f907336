package app.fendavel.core

import java.nio.ByteBuffer

/**
 * A CropWord's fields in declaration order: text, then line, x, y, w and h.
 */
public object FfiConverterTypeCropWord : FfiConverterRustBuffer<CropWord> {
    override fun read(buf: ByteBuffer) = CropWord(
        FfiConverterString.read(buf),
        FfiConverterUInt.read(buf),
        FfiConverterUInt.read(buf),
        FfiConverterUInt.read(buf),
        FfiConverterUInt.read(buf),
        FfiConverterUInt.read(buf),
    )

    // The text, then five UInts of 4 bytes each.
    override fun allocationSize(value: CropWord) = FfiConverterString.allocationSize(value.text) + 5UL * 4UL

    override fun write(value: CropWord, buf: ByteBuffer) {
        FfiConverterString.write(value.text, buf)
        FfiConverterUInt.write(value.line, buf)
        FfiConverterUInt.write(value.x, buf)
        FfiConverterUInt.write(value.y, buf)
        FfiConverterUInt.write(value.w, buf)
        FfiConverterUInt.write(value.h, buf)
    }
}
