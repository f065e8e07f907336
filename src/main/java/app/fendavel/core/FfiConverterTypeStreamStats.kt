/*
 * Converts StreamStats to and from a flat ByteBuffer by passing each of its eleven fields to the
 * matching primitive converter in one fixed sequence. The buffer holds no field names, so read,
 * write and allocationSize must all follow that same sequence. If one of them drifts, every later
 * value is decoded from the wrong bytes.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeStreamStats: FfiConverterRustBuffer<StreamStats> {
    /**
     * Values go to the StreamStats constructor by position, so this sequence must match its
     * parameter order. kbps comes seventh, after lost and bad, not next to the other doubles.
     */
    override fun read(buf: ByteBuffer): StreamStats {
        return StreamStats(
            FfiConverterDouble.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterDouble.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * At the usual 8 bytes per Double and ULong and 4 per UInt, the nine numeric fields take 5×8 +
     * 2×8 + 2×4 = 64 bytes. codec and decoder add their own variable sizes.
     */
    override fun allocationSize(value: StreamStats) = (
            FfiConverterDouble.allocationSize(value.fpsReceived) +
            FfiConverterDouble.allocationSize(value.fpsDecoded) +
            FfiConverterDouble.allocationSize(value.fpsShown) +
            FfiConverterDouble.allocationSize(value.decodeMs) +
            FfiConverterULong.allocationSize(value.lost) +
            FfiConverterULong.allocationSize(value.bad) +
            FfiConverterDouble.allocationSize(value.kbps) +
            FfiConverterUInt.allocationSize(value.width) +
            FfiConverterUInt.allocationSize(value.height) +
            FfiConverterString.allocationSize(value.codec) +
            FfiConverterString.allocationSize(value.decoder)
    )

    override fun write(value: StreamStats, buf: ByteBuffer) {
            FfiConverterDouble.write(value.fpsReceived, buf)
            FfiConverterDouble.write(value.fpsDecoded, buf)
            FfiConverterDouble.write(value.fpsShown, buf)
            FfiConverterDouble.write(value.decodeMs, buf)
            FfiConverterULong.write(value.lost, buf)
            FfiConverterULong.write(value.bad, buf)
            FfiConverterDouble.write(value.kbps, buf)
            FfiConverterUInt.write(value.width, buf)
            FfiConverterUInt.write(value.height, buf)
            FfiConverterString.write(value.codec, buf)
            FfiConverterString.write(value.decoder, buf)
    }
}
