package app.fendavel.core

/**
 * One Remote Play session with a console: prepare it, trade the SDP offer and the ICE candidates,
 * keep it alive, stop it. Failures come as XboxException.
 */
open class XboxSession(@Suppress("UNUSED_PARAMETER") withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, UniffiLib::uniffi_vi_translator_ffi_fn_clone_xboxsession, UniffiLib::uniffi_vi_translator_ffi_fn_free_xboxsession) {

    // tzMinutes is the local offset from UTC in minutes.
    @Throws(XboxException::class)
    constructor(account: XboxAccount, consoleId: String, resolution: UInt, tzMinutes: Int) : this(
        UniffiWithHandle,
        uniffiRustCallWithError(XboxException) {
            UniffiLib.uniffi_vi_translator_ffi_fn_constructor_xboxsession_new(
                FfiConverterTypeXboxAccount.lower(account), FfiConverterString.lower(consoleId), FfiConverterUInt.lower(resolution), tzMinutes, it)
        })

    /** Gets the console ready to stream; returns the keep-alive period in seconds. */
    @Throws(XboxException::class)
    fun prepare(): UInt = FfiConverterUInt.lift(call { h, s -> UniffiLib.uniffi_vi_translator_ffi_fn_method_xboxsession_prepare(h, s) })

    /** Sends the local SDP offer; returns the console's answer. */
    @Throws(XboxException::class)
    fun exchangeSdp(offer: String): String = FfiConverterString.lift(
        call { h, s -> UniffiLib.uniffi_vi_translator_ffi_fn_method_xboxsession_exchange_sdp(h, FfiConverterString.lower(offer), s) })

    /** Sends the local ICE candidates; returns the console's. */
    @Throws(XboxException::class)
    fun exchangeIce(mine: List<XboxCandidate>): List<XboxCandidate> = FfiConverterSequenceTypeXboxCandidate.lift(
        call { h, s -> UniffiLib.uniffi_vi_translator_ffi_fn_method_xboxsession_exchange_ice(h, FfiConverterSequenceTypeXboxCandidate.lower(mine), s) })

    @Throws(XboxException::class)
    fun keepAlive() = call { h, s -> UniffiLib.uniffi_vi_translator_ffi_fn_method_xboxsession_keep_alive(h, s) }

    @Throws(XboxException::class)
    fun stop() = call { h, s -> UniffiLib.uniffi_vi_translator_ffi_fn_method_xboxsession_stop(h, s) }

    private fun <R> call(block: (Long, UniffiRustCallStatus) -> R): R =
        callWithHandle { h -> uniffiRustCallWithError(XboxException) { block(h, it) } }
}
