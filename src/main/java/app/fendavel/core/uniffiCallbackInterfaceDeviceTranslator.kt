/*
 * Lets native code call a Kotlin DeviceTranslator through a vtable of three callbacks keyed by
 * Long handles. translate looks the object up in FfiConverterTypeDeviceTranslator.handleMap, lifts
 * the text and lang buffers to strings, calls translate and lowers the DeviceTranslation into
 * uniffiOutReturn. uniffiClone and uniffiFree hand the handle work to the same handleMap, so every
 * handle native code holds resolves through that one map. The vtable is built once when the object
 * initialises, and register must run before native code calls any of its methods.
 */
package app.fendavel.core

// Rust calls the objects below through the vtable registered with the native library.
@Suppress("UNUSED_ANONYMOUS_FUNCTION", "UNUSED_VARIABLE")
internal object uniffiCallbackInterfaceDeviceTranslator {
    object translate : UniffiCallbackInterfaceDeviceTranslatorMethod0 {
        @Suppress("UNUSED_PARAMETER")
        override fun callback(
            uniffiHandle: Long,
            text: RustBuffer.ByValue,
            lang: RustBuffer.ByValue,
            uniffiOutReturn: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeDeviceTranslator.handleMap.get(uniffiHandle)
            // The call and the write are kept as lambdas so both run inside the single try below,
            // and a failure in either is reported the same way.
            val makeCall = { ->
                uniffiObj.`translate`(
                    FfiConverterString.lift(text),
                    FfiConverterString.lift(lang),
                )
            }

            val writeReturn = { value: DeviceTranslation ->
                uniffiOutReturn.setValue(FfiConverterTypeDeviceTranslation.lower(value))
            }

            // Only Exception is caught, so an Error thrown by translate is not turned into a
            // status code; on success the status is left as native code set it.
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // The stack trace goes back to Rust as an unexpected error (status 2).
                val trace = try {
                    // If building the trace itself throws, an empty string is sent rather than
                    // letting a second exception escape the callback.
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
            // Drops the map's entry for this handle once native code releases it.
            FfiConverterTypeDeviceTranslator.handleMap.remove(handle)
        }
    }

    object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long = FfiConverterTypeDeviceTranslator.handleMap.clone(handle)
    }

    internal var vtable: UniffiVTableCallbackInterfaceDeviceTranslator.UniffiByValue

    /**
     * The callbacks go to the UniffiByValue constructor in its order: free, clone, then translate.
     */
    init {
        vtable =
            UniffiVTableCallbackInterfaceDeviceTranslator.UniffiByValue(
                uniffiFree,
                uniffiClone,
                translate,
            )
    }

    internal fun register(lib: UniffiLib) {
        lib.uniffi_vi_translator_ffi_fn_init_callback_vtable_devicetranslator(vtable)
    }
}
