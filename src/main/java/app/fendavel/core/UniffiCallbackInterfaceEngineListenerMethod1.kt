package app.fendavel.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * EngineListener.onScreen called from the native side; it returns nothing, so uniffiOutReturn is unused.
 */
internal fun interface UniffiCallbackInterfaceEngineListenerMethod1 : Callback {
    fun callback(uniffiHandle: Long, layoutJson: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}
