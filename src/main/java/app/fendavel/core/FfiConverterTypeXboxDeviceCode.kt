/*
 * Encodes XboxDeviceCode as the deviceCode, userCode and verificationUri strings followed by the
 * intervalS and expiresInS UInt fields, in one order shared by read, allocationSize and write.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypeXboxDeviceCode: FfiConverterRustBuffer<XboxDeviceCode> {
    override fun read(buf: ByteBuffer): XboxDeviceCode {
        return XboxDeviceCode(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * With a UInt at 4 bytes, the size is the three strings' sizes plus 8. The two UInts are read
     * by position, so swapping intervalS and expiresInS would compile but exchange their values.
     */
    override fun allocationSize(value: XboxDeviceCode) = (
            FfiConverterString.allocationSize(value.deviceCode) +
            FfiConverterString.allocationSize(value.userCode) +
            FfiConverterString.allocationSize(value.verificationUri) +
            FfiConverterUInt.allocationSize(value.intervalS) +
            FfiConverterUInt.allocationSize(value.expiresInS)
    )

    override fun write(value: XboxDeviceCode, buf: ByteBuffer) {
            FfiConverterString.write(value.deviceCode, buf)
            FfiConverterString.write(value.userCode, buf)
            FfiConverterString.write(value.verificationUri, buf)
            FfiConverterUInt.write(value.intervalS, buf)
            FfiConverterUInt.write(value.expiresInS, buf)
    }
}
