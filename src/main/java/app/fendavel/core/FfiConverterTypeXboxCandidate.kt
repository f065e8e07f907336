/*
 * Serializes XboxCandidate as the candidate and mid strings followed by the mline UShort, in the
 * same order in read, write and allocationSize.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxCandidate: FfiConverterRustBuffer<XboxCandidate> {
    override fun read(buf: ByteBuffer): XboxCandidate {
        return XboxCandidate(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUShort.read(buf),
        )
    }

    /**
     * At the usual 2 bytes for a UShort, the size is the two strings' sizes plus 2. Changing
     * mline's type means changing this sum and write together.
     */
    override fun allocationSize(value: XboxCandidate) = (
            FfiConverterString.allocationSize(value.candidate) +
            FfiConverterString.allocationSize(value.mid) +
            FfiConverterUShort.allocationSize(value.mline)
    )

    override fun write(value: XboxCandidate, buf: ByteBuffer) {
            FfiConverterString.write(value.candidate, buf)
            FfiConverterString.write(value.mid, buf)
            FfiConverterUShort.write(value.mline, buf)
    }
}
