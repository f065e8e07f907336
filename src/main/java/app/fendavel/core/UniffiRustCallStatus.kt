/*
 * Mirrors a native call status as a JNA structure: a code byte plus an error buffer. Codes 0, 1
 * and 2 read as success, error and panic, and any other code matches none of the three checks.
 */
package app.fendavel.core

import com.sun.jna.Structure

/**
 * JNA lays fields out in this order, matching the native struct.
 */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code.toInt() == 0

    fun isError(): Boolean = code.toInt() == 1

    fun isPanic(): Boolean = code.toInt() == 2

    companion object {
        fun create(
            code: Byte,
            errorBuf: RustBuffer.ByValue,
        ): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = errorBuf
            return callStatus
        }
    }

    class ByValue : UniffiRustCallStatus(), Structure.ByValue
}
