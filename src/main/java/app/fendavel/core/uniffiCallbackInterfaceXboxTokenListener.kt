/*
 * Lets native code deliver a refresh token to a Kotlin XboxTokenListener through a vtable of three
 * callbacks keyed by Long handles. onRefreshToken finds the listener in
 * FfiConverterTypeXboxTokenListener.handleMap, lifts the token buffer to a string and calls it.
 * Nothing is returned, so uniffiOutReturn is never written and only a failure sets the status.
 * uniffiClone and uniffiFree pass the handle work to that same handleMap, and register must run
 * before native code calls any method.
 */
package app.fendavel.core

import com.sun.jna.Pointer

// Rust calls the objects below through the vtable registered with the native library.
@Suppress("UNUSED_ANONYMOUS_FUNCTION", "UNUSED_VARIABLE")
internal object uniffiCallbackInterfaceXboxTokenListener {
    object onRefreshToken : UniffiCallbackInterfaceXboxTokenListenerMethod0 {
        @Suppress("UNUSED_PARAMETER")
        override fun callback(
            uniffiHandle: Long,
            refreshToken: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeXboxTokenListener.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`onRefreshToken`(
                    FfiConverterString.lift(refreshToken),
                )
            }

            // The listener returns Unit, so there is nothing to write back; the lambda keeps the
            // same call-then-write shape as callbacks that return a value.
            val writeReturn = { _: Unit -> }

            try {
                // Only Exception is caught: an Error thrown by the listener is not turned into a
                // status code, and on success the status stays untouched.
                writeReturn(makeCall())
            } catch (e: Exception) {
                // The stack trace goes back to Rust as an unexpected error (status 2).
                val trace = try {
                    // A failure while building the trace falls back to an empty string, so the
                    // callback itself never throws from here.
                    e.stackTraceToString()
                } catch (t: Throwable) {
                    ""
                }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
            }
        }
    }

    object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Drops the listener's map entry when native code releases the handle.
            FfiConverterTypeXboxTokenListener.handleMap.remove(handle)
        }
    }

    object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long = FfiConverterTypeXboxTokenListener.handleMap.clone(handle)
    }

    internal var vtable: UniffiVTableCallbackInterfaceXboxTokenListener.UniffiByValue

    /**
     * The constructor takes free, clone, then onRefreshToken, in that order.
     */
    init {
        vtable =
            UniffiVTableCallbackInterfaceXboxTokenListener.UniffiByValue(
                uniffiFree,
                uniffiClone,
                onRefreshToken,
            )
    }

    internal fun register(lib: UniffiLib) {
        lib.uniffi_vi_translator_ffi_fn_init_callback_vtable_xboxtokenlistener(vtable)
    }
}
