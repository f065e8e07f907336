/*
 * Writes a PsnAccount as accountId then onlineId, both through FfiConverterString, and reads them
 * back in that order.
 */
package app.fendavel.core

import java.nio.ByteBuffer

public object FfiConverterTypePsnAccount: FfiConverterRustBuffer<PsnAccount> {
    /**
     * The constructor arguments are positional, so swapping the two reads would exchange accountId
     * and onlineId.
     */
    override fun read(buf: ByteBuffer): PsnAccount {
        return app.fendavel.core.PsnAccount(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: PsnAccount) = (
            FfiConverterString.allocationSize(value.`accountId`) +
            FfiConverterString.allocationSize(value.`onlineId`)
    )

    override fun write(value: PsnAccount, buf: ByteBuffer) {
        FfiConverterString.write(value.`accountId`, buf)
        FfiConverterString.write(value.`onlineId`, buf)
    }
}
