/*
 * Serializes a FoundTv as three length-prefixed UTF-8 strings followed by one flag byte, and back
 * again. read, allocationSize and write must keep the same field sequence: since the first three
 * fields are all strings, reordering them would not fail but would silently swap address, id and
 * name.
 */
package app.fendavel.core

import java.nio.ByteBuffer

/**
 * A FoundTv's fields in declaration order: address, id, name, connected.
 */
public object FfiConverterTypeFoundTv : FfiConverterRustBuffer<FoundTv> {
    override fun read(buf: ByteBuffer) = FoundTv(
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterBoolean.read(buf),
    )

    override fun allocationSize(value: FoundTv) = (
            FfiConverterString.allocationSize(value.address) +
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterBoolean.allocationSize(value.connected)
    )

    override fun write(value: FoundTv, buf: ByteBuffer) {
        FfiConverterString.write(value.address, buf)
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterBoolean.write(value.connected, buf)
    }
}
