package app.fendavel.core

import com.sun.jna.Callback
import com.sun.jna.ptr.IntByReference

/**
 * TextRecognizer.maxDimension called from the native side; the UInt goes back as an Int.
 */
internal fun interface UniffiCallbackInterfaceTextRecognizerMethod1 : Callback {
    fun callback(uniffiHandle: Long, uniffiOutReturn: IntByReference, uniffiCallStatus: UniffiRustCallStatus)
}
