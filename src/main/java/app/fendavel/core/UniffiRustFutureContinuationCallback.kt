/*
 * JNA callback receiving a Long data value and a byte poll result from native code.
 */
package app.fendavel.core

import com.sun.jna.Callback

fun interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}
