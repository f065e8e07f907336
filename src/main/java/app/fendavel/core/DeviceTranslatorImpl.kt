/*
 * Forwards translate to a native translator object: each call runs inside callWithHandle on a
 * fresh handle clone, passes both strings as UTF-8 buffers, and lifts the returned buffer into a
 * DeviceTranslation.
 */
package app.fendavel.core

/**
 * A DeviceTranslator implemented on the native side, reached through its handle.
 */
open class DeviceTranslatorImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_vi_translator_ffi_fn_clone_devicetranslator, UniffiLib::uniffi_vi_translator_ffi_fn_free_devicetranslator),
    DeviceTranslator {
    /**
     * Throws IllegalStateException once destroy or close has run.
     */
    override fun translate(text: String, lang: String): DeviceTranslation = FfiConverterTypeDeviceTranslation.lift(
        callWithHandle { h ->
            uniffiRustCall {
                UniffiLib.uniffi_vi_translator_ffi_fn_method_devicetranslator_translate(
                    h, FfiConverterString.lower(text), FfiConverterString.lower(lang), it)
            }
        })
}
