/*
 * Moves a RecentLine through a ByteBuffer field by field, as id, area, en, text and atMs, each
 * with its own converter. read, write and allocationSize list the fields in this order.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeRecentLine : FfiConverterRustBuffer<RecentLine> {
    override fun read(buf: ByteBuffer): RecentLine {
        // Argument order is read order, and it mirrors write below.
        return RecentLine(
            id = FfiConverterULong.read(buf),
            area = FfiConverterString.read(buf),
            en = FfiConverterString.read(buf),
            text = FfiConverterString.read(buf),
            atMs = FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: RecentLine) = (
            FfiConverterULong.allocationSize(value.id) +
                    FfiConverterString.allocationSize(value.area) +
                    FfiConverterString.allocationSize(value.en) +
                    FfiConverterString.allocationSize(value.text) +
                    FfiConverterULong.allocationSize(value.atMs)
            )

    override fun write(value: RecentLine, buf: ByteBuffer) {
        // id and atMs share one converter, so swapping them would still compile and go unnoticed.
        FfiConverterULong.write(value.id, buf)
        FfiConverterString.write(value.area, buf)
        FfiConverterString.write(value.en, buf)
        FfiConverterString.write(value.text, buf)
        FfiConverterULong.write(value.atMs, buf)
    }
}
