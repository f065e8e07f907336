/*
 * Declares the native-callable signature used to run a translate method on a Kotlin object
 * identified by a handle, with the text and language passed as serialized buffers.
 */
package app.fendavel.core

import com.sun.jna.Callback

// Callback function to execute a uniffi method. This is called for every
// method in every vtable interface/implementation pair that contains this
// method.
//
// If the call succeeded the implementation must write a serialized return
// value to `uniffiOutReturn`.
/**
 * @suppress
 */
public fun interface UniffiCallbackInterfaceDeviceTranslatorMethod0 : Callback {
    /**
     * Errors are reported by filling uniffiCallStatus, not by throwing across the native boundary.
     */
    public fun callback(
        uniffiHandle: Long,
        text: RustBuffer.ByValue,
        lang: RustBuffer.ByValue,
        uniffiOutReturn: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus
    ): Unit
}
