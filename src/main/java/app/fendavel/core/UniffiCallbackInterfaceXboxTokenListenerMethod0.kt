/*
 * Declares the native-callable signature that delivers a refresh token, serialized in a buffer, to
 * the Kotlin listener object identified by uniffiHandle.
 */
package app.fendavel.core

import com.sun.jna.Callback
import com.sun.jna.Pointer

// Callback function to execute a uniffi method. This is called for every
// method in every vtable interface/implementation pair that contains this
// method.
/**
 * @suppress
 */
public fun interface UniffiCallbackInterfaceXboxTokenListenerMethod0 : Callback {
    /**
     * The status struct carries the call's outcome back to the native caller.
     */
    public fun callback(
        uniffiHandle: Long,
        refreshToken: RustBuffer.ByValue,
        uniffiOutReturn: Pointer,
        uniffiCallStatus: UniffiRustCallStatus
    ): Unit
}
