/*
 * A byte buffer owned by the native allocator: capacity, length and a pointer to the data. Lowered
 * values are written into one, lifted values are read out of one, and whoever ends up holding it
 * frees it once through free.
 */
package app.fendavel.core

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteOrder

@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // capacity and len are unsigned on the native side; the JVM only has signed Longs.
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    // Callbacks write their result through an out-parameter buffer.
    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    companion object {
        internal fun alloc(size: ULong = 0UL) = uniffiRustCall { status ->
            UniffiLib.ffi_vi_translator_ffi_rustbuffer_alloc(size.toLong(), status)
        }.also {
            if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
        }

        internal fun free(buf: ByValue) = uniffiRustCall { status ->
            UniffiLib.ffi_vi_translator_ffi_rustbuffer_free(buf, status)
        }
    }

    // Values cross in big-endian order.
    fun asByteBuffer() = data?.getByteBuffer(0, len)?.also { it.order(ByteOrder.BIG_ENDIAN) }
}
