package app.fendavel.core

import java.nio.ByteBuffer

/**
 * A list of UiLanguage: an Int count, then the items in order.
 */
public object FfiConverterSequenceTypeUiLanguage : FfiConverterRustBuffer<List<UiLanguage>> {
    override fun read(buf: ByteBuffer): List<UiLanguage> = List(buf.getInt()) { FfiConverterTypeUiLanguage.read(buf) }

    override fun allocationSize(value: List<UiLanguage>): ULong = 4UL + value.sumOf { FfiConverterTypeUiLanguage.allocationSize(it) }

    override fun write(value: List<UiLanguage>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { FfiConverterTypeUiLanguage.write(it, buf) }
    }
}
