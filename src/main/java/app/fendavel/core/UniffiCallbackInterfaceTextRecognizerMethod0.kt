package app.fendavel.core

import com.sun.jna.Callback

/**
 * TextRecognizer.recognize called from the native side; the word list goes back through
 * uniffiOutReturn, a failure through uniffiCallStatus.
 */
internal fun interface UniffiCallbackInterfaceTextRecognizerMethod0 : Callback {
    fun callback(uniffiHandle: Long, bgra: RustBuffer.ByValue, width: Int, height: Int, uniffiOutReturn: RustBuffer, uniffiCallStatus: UniffiRustCallStatus)
}
