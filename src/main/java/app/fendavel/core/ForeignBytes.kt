/*
 * JNA structure for a foreign byte slice: a length, then a data pointer, in the order FieldOrder
 * fixes.
 */
package app.fendavel.core

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("len", "data")
open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
