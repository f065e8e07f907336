package app.fendavel.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * EngineListener.onEvent called from the native side; it returns nothing, so uniffiOutReturn is unused.
 */
internal fun interface UniffiCallbackInterfaceEngineListenerMethod3 : Callback {
    fun callback(uniffiHandle: Long, name: RustBuffer.ByValue, json: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}
