package app.fendavel.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * EngineListener.onStatus called from the native side; it returns nothing, so uniffiOutReturn is unused.
 */
internal fun interface UniffiCallbackInterfaceEngineListenerMethod2 : Callback {
    fun callback(uniffiHandle: Long, message: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}
