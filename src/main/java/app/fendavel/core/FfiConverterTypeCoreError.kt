/*
 * Encodes the native error enum, whose only variant is Failed, so allocationSize and write need no
 * else branch and read refuses any other tag.
 */
package app.fendavel.core

import java.nio.ByteBuffer

/**
 * CoreException on the wire: an Int tag (1 is Failed) followed by the variant's reason.
 */
public object FfiConverterTypeCoreError : FfiConverterRustBuffer<CoreException> {
    override fun read(buf: ByteBuffer): CoreException = when (buf.getInt()) {
        // Example: tag 1, then Int 3 and three UTF-8 bytes, gives Failed with a three-byte reason.
        1 -> CoreException.Failed(FfiConverterString.read(buf))
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    override fun allocationSize(value: CoreException) = when (value) {
        is CoreException.Failed -> 4UL + FfiConverterString.allocationSize(value.reason)
    }

    override fun write(value: CoreException, buf: ByteBuffer) {
        when (value) {
            is CoreException.Failed -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
            }
        }
    }
}
