/*
 * Serializes a ReadArea to and from a ByteBuffer by chaining per-field converters in this order:
 * id, name, enabled, x, y, w, h, centeredOnly. read, write and allocationSize must keep this one
 * order and field set, because nothing in this code tags the fields.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeReadArea : FfiConverterRustBuffer<ReadArea> {
    override fun read(buf: ByteBuffer): ReadArea {
        // Reads run in argument order, so the two strings come first. Swapping id and name here
        // would silently swap their values.
        return ReadArea(
            id = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            enabled = FfiConverterBoolean.read(buf),
            x = FfiConverterDouble.read(buf),
            y = FfiConverterDouble.read(buf),
            w = FfiConverterDouble.read(buf),
            h = FfiConverterDouble.read(buf),
            centeredOnly = FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Adds up every field's size, both booleans included, so the total matches what write puts.
     */
    override fun allocationSize(value: ReadArea) = (
            FfiConverterString.allocationSize(value.id) +
                    FfiConverterString.allocationSize(value.name) +
                    FfiConverterBoolean.allocationSize(value.enabled) +
                    FfiConverterDouble.allocationSize(value.x) +
                    FfiConverterDouble.allocationSize(value.y) +
                    FfiConverterDouble.allocationSize(value.w) +
                    FfiConverterDouble.allocationSize(value.h) +
                    FfiConverterBoolean.allocationSize(value.centeredOnly)
            )

    override fun write(value: ReadArea, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterBoolean.write(value.enabled, buf)
        FfiConverterDouble.write(value.x, buf)
        FfiConverterDouble.write(value.y, buf)
        FfiConverterDouble.write(value.w, buf)
        FfiConverterDouble.write(value.h, buf)
        FfiConverterBoolean.write(value.centeredOnly, buf)
    }
}
