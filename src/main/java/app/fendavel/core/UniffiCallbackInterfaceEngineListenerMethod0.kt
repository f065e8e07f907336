package app.fendavel.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * EngineListener.onTranslation called from the native side; it returns nothing, so uniffiOutReturn is unused.
 */
internal fun interface UniffiCallbackInterfaceEngineListenerMethod0 : Callback {
    fun callback(uniffiHandle: Long, line: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}
