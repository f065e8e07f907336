/*
 * Serializes an AreaWords field by field: a length-prefixed UTF-8 string, a length-prefixed byte
 * array, two UInts, a counted list of words and one flag byte. read and write must visit the
 * fields in the same sequence, and allocationSize adds up each field's upper bound.
 */
package app.fendavel.core

import java.nio.ByteBuffer

/**
 * An AreaWords' fields in declaration order: areaId, cropRgba, cropWidth, cropHeight, words, sure.
 */
public object FfiConverterTypeAreaWords : FfiConverterRustBuffer<AreaWords> {
    /**
     * The arguments are read in constructor order, so swapping cropWidth and cropHeight here or in
     * the constructor would not fail, only silently exchange the two values.
     */
    override fun read(buf: ByteBuffer) = AreaWords(
        FfiConverterString.read(buf),
        FfiConverterByteArray.read(buf),
        FfiConverterUInt.read(buf),
        FfiConverterUInt.read(buf),
        FfiConverterSequenceTypeCropWord.read(buf),
        FfiConverterBoolean.read(buf),
    )

    override fun allocationSize(value: AreaWords) = (
            FfiConverterString.allocationSize(value.areaId) +
            FfiConverterByteArray.allocationSize(value.cropRgba) +
            FfiConverterUInt.allocationSize(value.cropWidth) +
            FfiConverterUInt.allocationSize(value.cropHeight) +
            FfiConverterSequenceTypeCropWord.allocationSize(value.words) +
            FfiConverterBoolean.allocationSize(value.sure)
    )

    override fun write(value: AreaWords, buf: ByteBuffer) {
        FfiConverterString.write(value.areaId, buf)
        FfiConverterByteArray.write(value.cropRgba, buf)
        FfiConverterUInt.write(value.cropWidth, buf)
        FfiConverterUInt.write(value.cropHeight, buf)
        FfiConverterSequenceTypeCropWord.write(value.words, buf)
        FfiConverterBoolean.write(value.sure, buf)
    }
}
