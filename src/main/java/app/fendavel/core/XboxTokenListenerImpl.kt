/*
 * Forwards onRefreshToken to a native listener through a cloned handle, passing the token as a
 * UTF-8 buffer; once destroy or close has run, calls throw IllegalStateException.
 */
package app.fendavel.core

/**
 * An XboxTokenListener implemented on the native side, reached through its handle.
 */
open class XboxTokenListenerImpl(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_vi_translator_ffi_fn_clone_xboxtokenlistener, UniffiLib::uniffi_vi_translator_ffi_fn_free_xboxtokenlistener),
    XboxTokenListener {
    override fun onRefreshToken(refreshToken: String) = callWithHandle { h ->
        uniffiRustCall {
            UniffiLib.uniffi_vi_translator_ffi_fn_method_xboxtokenlistener_on_refresh_token(h, FfiConverterString.lower(refreshToken), it)
        }
    }
}
