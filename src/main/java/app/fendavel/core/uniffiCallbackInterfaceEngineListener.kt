/*
 * Lets the Rust library call into a Kotlin EngineListener. Rust passes a handle, and each callback
 * object resolves it through FfiConverterTypeEngineListener.handleMap, lifts the Rust buffers into
 * Kotlin values and calls the matching listener method. Any exception is written into the call
 * status instead of crossing the native boundary. The free and clone entries remove or duplicate
 * handles in that same map, and register passes the assembled vtable to the library.
 */
package app.fendavel.core

import com.sun.jna.Pointer

@Suppress("UNUSED_PARAMETER")
/**
 * Callback vtable through which Rust calls into a Kotlin [EngineListener].
 */
public object uniffiCallbackInterfaceEngineListener {
    /**
     * Lifts the line buffer into a TranslatedLine and delivers it to the listener; the listener
     * returns nothing, so no result is written back.
     */
    internal object onTranslation: UniffiCallbackInterfaceEngineListenerMethod0 {
        override fun callback(uniffiHandle: Long,`line`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            // The handle lookup runs before the try block, so a failure here is not turned into a
            // call status by this method.
            val uniffiObj = FfiConverterTypeEngineListener.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onTranslation(FfiConverterTypeTranslatedLine.lift(`line`))
            }
            // Unit results are discarded and uniffiOutReturn stays untouched; every EngineListener
            // callback follows this same pattern.
            val writeReturn = { _: Unit -> Unit }
            // Only Exception subclasses are caught, so an Error thrown by the listener leaves this
            // block without setting the status.
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report any failure to Rust as an unexpected error carrying the stack trace
                val trace = try { e.stackTraceToString() } catch (_: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
            }
        }
    }

    /**
     * The layout buffer is lifted as an optional string, so the listener may receive null as well
     * as a string.
     */
    internal object onScreen: UniffiCallbackInterfaceEngineListenerMethod1 {
        override fun callback(uniffiHandle: Long,`layoutJson`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeEngineListener.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onScreen(FfiConverterOptionalString.lift(`layoutJson`))
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report any failure to Rust as an unexpected error carrying the stack trace
                val trace = try { e.stackTraceToString() } catch (_: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
            }
        }
    }

    internal object onStatus: UniffiCallbackInterfaceEngineListenerMethod2 {
        override fun callback(uniffiHandle: Long,`message`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeEngineListener.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onStatus(FfiConverterString.lift(`message`))
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report any failure to Rust as an unexpected error carrying the stack trace
                val trace = try { e.stackTraceToString() } catch (_: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
            }
        }
    }

    /**
     * Both buffers are lifted as strings in argument order, name first and then json, before the
     * listener is called.
     */
    internal object onEvent: UniffiCallbackInterfaceEngineListenerMethod3 {
        override fun callback(uniffiHandle: Long,`name`: RustBuffer.ByValue,`json`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeEngineListener.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.onEvent(FfiConverterString.lift(`name`),FfiConverterString.lift(`json`))
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report any failure to Rust as an unexpected error carrying the stack trace
                val trace = try { e.stackTraceToString() } catch (_: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(trace)
            }
        }
    }

    /**
     * Called from Rust to remove the handle's entry from the shared handle map.
     */
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeEngineListener.handleMap.remove(handle)
        }
    }

    /**
     * Hands back to Rust whatever new handle the map's clone produces for the given handle.
     */
    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeEngineListener.handleMap.clone(handle)
        }
    }

    /**
     * Arguments are positional, so free, clone and the four methods must stay in the order the
     * vtable structure declares its fields. Holding the structure in this object's field keeps it
     * reachable after register returns.
     */
    internal var vtable = UniffiVTableCallbackInterfaceEngineListener.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onTranslation,
        onScreen,
        onStatus,
        onEvent,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_vi_translator_ffi_fn_init_callback_vtable_enginelistener(vtable)
    }
}
