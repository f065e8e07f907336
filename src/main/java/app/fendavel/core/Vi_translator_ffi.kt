/*
 * Bridges Kotlin to a native core library through UniFFI. Every public wrapper lowers its Kotlin
 * arguments into FFI values and calls the matching UniffiLib symbol inside uniffiRustCall
 * or uniffiRustCallWithError. Each call gets its own UniffiRustCallStatus, which the native side
 * fills in; uniffiCheckCallStatus then returns or throws before the result is lifted back into a
 * Kotlin type. In the other direction, uniffiTraitInterfaceCall and its error-aware variant run
 * Kotlin implementations and write their outcome into a status for the native side to read. The
 * contract-version and checksum checks throw when the loaded library does not match these
 * bindings.
 */
package app.fendavel.core

/**
 * These are the values of UniffiRustCallStatus.code. Byte is used because that field is
 * Byte-typed; the trait-call helpers below assign 1 and 2 to it directly when a Kotlin
 * implementation fails.
 */
internal const val UNIFFI_CALL_SUCCESS: Byte = 0
internal const val UNIFFI_CALL_ERROR: Byte = 1
internal const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

// Status codes a callback implementation reports back to Rust
internal const val UNIFFI_CALLBACK_SUCCESS = 0
internal const val UNIFFI_CALLBACK_ERROR = 1
internal const val UNIFFI_CALLBACK_UNEXPECTED_ERROR = 2

internal const val IDX_CALLBACK_FREE = 0

// Helpers for calling Rust

// Call a rust function that returns a Result<>.  Pass in the Error class companion that corresponds to the Err
internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    // A new status object for every call means a code or buffer left over from an earlier call can
    // never be read as this call's outcome. The callback hands it to the native function, which
    // fills it in.
    var status = UniffiRustCallStatus()
    // The native result is captured before the status is inspected. If the check below throws,
    // this value is dropped and the caller never receives it.
    val return_value = callback(status)
    // Every branch of uniffiCheckCallStatus except success ends in a throw, so reaching the return
    // below means the call succeeded.
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
internal fun<E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // Success is tested first, then a declared error, then a panic. Any other code falls through
    // to the last branch, so every unrecognized outcome also ends the call with an exception.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // A declared error carries its serialized value in error_buf, and the caller's handler
        // decides the exception type. For example, psnAccount passes CoreException.ErrorHandler,
        // so its errors arrive as CoreException.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustbuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            // A non-empty buffer holds the panic message as a string, which becomes the
            // InternalException text.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            // An empty buffer means not even the message could be built, so a fixed text is used
            // instead.
            throw InternalException("Rust panic")
        }
    } else {
        // A code outside the three known outcomes is also reported as InternalException rather
        // than being ignored.
        throw InternalException("Unknown rust call status: $status.code")
    }
}

// Call a rust function that returns a plain value
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Functions without a declared error type pass UniffiNullRustCallStatusErrorHandler and do not
    // carry @Throws. A panic from any of them still surfaces as InternalException from
    // uniffiCheckCallStatus.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback);
}

// Run a call into a foreign implementation and report its result or failure in the call status
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    // The implementation and its result writer run inside one try. A failure in either one is
    // recorded in callStatus instead of propagating toward the native caller. Only
    // kotlin.Exception is caught, so an Error still escapes this function.
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // The stack trace text becomes the reported message. If building that text throws
        // anything, an empty message is sent so the status is still set.
        val err = try { e.stackTraceToString() } catch (_: Throwable) { "" }
        // This variant has no declared error type, so any caught exception is reported with the
        // unexpected-error code.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(err)
    }
}

// Like uniffiTraitInterfaceCall, but errors of type E are lowered and reported as call errors
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    // The same try covers makeCall and writeReturn, so an exception from writing the return value
    // is classified exactly like one thrown by the call itself.
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // The is-check can test E at run time only because E is reified. If E is XboxException and
        // makeCall throws one, the status gets code 1 and the lowered error. An
        // IllegalStateException instead takes the unexpected path with code 2.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            // lowerError serializes the typed error into a buffer that the native side reads back
            // as its own declared error.
            callStatus.error_buf = lowerError(e)
        } else {
            val err = try { e.stackTraceToString() } catch (_: Throwable) { "" }
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(err)
        }
    }
}

// Initial value and increment amount for handles. 
// These ensure that Kotlin-generated handles always have the lowest bit set
internal const val UNIFFI_HANDLEMAP_INITIAL = 1.toLong()
/**
 * Starting at 1 and stepping by 2 yields 1, 3, 5, 7, and so on, so every handle stays odd.
 */
internal const val UNIFFI_HANDLEMAP_DELTA = 2.toLong()

// A system property can point the component at another native library
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // The property key embeds the component name: for componentName "x" the key is
    // "uniffi.component.x.libraryOverride". If the property is set, its value is returned
    // unchanged as the library name.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // Without an override, the result is this fixed name whatever componentName is.
    return "vi_translator_ffi"
}

/**
 * Throws RuntimeException unless the loaded library reports the same contract version as these
 * bindings. The message points the developer at a stale build rather than at the calling code.
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // The bindings were generated for contract version 30
    if (30 != lib.ffi_vi_translator_ffi_uniffi_contract_version()) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Every wrapped function, method and constructor exposes its own checksum symbol, and each must
 * equal the constant beside it. Each constant is converted with toShort, so values above 32767
 * wrap: 48246.toShort() is 48246 − 65536 = −17290, which is the value a 16-bit native checksum
 * reads as in a Kotlin Short.
 */
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // The && chain stops at the first mismatch. One wrong checksum is enough to reject the
    // library, and the order of the comparisons does not change the outcome.
    if (!(
    (26537.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_core_version().toShort()) &&
(48246.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_languages().toShort()) &&
(39992.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_set_device_translator().toShort()) &&
(58671.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_ps_console_from_json().toShort()) &&
(11706.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_ps_console_json().toShort()) &&
(37303.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_ps_credential().toShort()) &&
(9787.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_ps_link_failure().toShort()) &&
(24684.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_ps_pin_of().toShort()) &&
(17775.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_ps_valid_account_id().toShort()) &&
(44731.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_psn_account().toShort()) &&
(19950.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_psn_account_id_of().toShort()) &&
(32984.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_psn_code_in().toShort()) &&
(56135.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_psn_is_redirect().toShort()) &&
(25239.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_psn_login_url().toShort()) &&
(4647.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_psn_refusal_in().toShort()) &&
(14753.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_stream_stats_line().toShort()) &&
(29693.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_settings_schema().toShort()) &&
(8634.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_ui_font().toShort()) &&
(1769.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_ui_font_files().toShort()) &&
(21782.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_ui_languages().toShort()) &&
(56010.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_ui_phrases().toShort()) &&
(41989.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_authorization_request().toShort()) &&
(55708.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_client_metadata().toShort()) &&
(3337.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_gamepad_changed().toShort()) &&
(55826.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_gamepad_packet().toShort()) &&
(39165.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_greetings().toShort()) &&
(35951.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_handshake().toShort()) &&
(42466.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_is_handshake_ack().toShort()) &&
(4805.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_keyframe_request().toShort()) &&
(22133.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_metadata().toShort()) &&
(14357.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_poll_code().toShort()) &&
(1887.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_refusal().toShort()) &&
(51691.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_request_code().toShort()) &&
(26705.toShort() == lib.uniffi_vi_translator_ffi_checksum_func_xbox_stereo().toShort()) &&
(49440.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_devicetranslator_translate().toShort()) &&
(11581.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_adopt_stream_resolutions().toShort()) &&
(56986.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_config_json().toShort()) &&
(55642.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_find_tvs().toShort()) &&
(23712.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_font_list().toShort()) &&
(38357.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_game().toShort()) &&
(33081.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_games().toShort()) &&
(7524.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_home_address().toShort()) &&
(22003.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_lan_info().toShort()) &&
(61040.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_list_tvs().toShort()) &&
(24568.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_local_viewer_url().toShort()) &&
(11906.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_memory_clear().toShort()) &&
(25214.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_memory_clear_machine().toShort()) &&
(37603.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_memory_stats_json().toShort()) &&
(49289.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_no_picture().toShort()) &&
(14261.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_overlay_state_json().toShort()) &&
(43496.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_page_options().toShort()) &&
(48132.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_pair_tv().toShort()) &&
(30432.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_perf_json().toShort()) &&
(13879.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_prepare().toShort()) &&
(50438.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_process_areas().toShort()) &&
(35236.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_process_frame().toShort()) &&
(12415.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_process_frame_at().toShort()) &&
(51388.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_read_areas().toShort()) &&
(38611.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_read_pages_folder().toShort()) &&
(18738.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_recent_lines().toShort()) &&
(14340.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_remove_tv().toShort()) &&
(59828.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_screen_json().toShort()) &&
(11847.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_set_target_lang().toShort()) &&
(64024.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_set_tv_on().toShort()) &&
(60348.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_start_sync().toShort()) &&
(60158.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_start_tv_server().toShort()) &&
(17985.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_stop_tv_server().toShort()) &&
(51815.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_take_snapshot().toShort()) &&
(49896.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_engine_update_config().toShort()) &&
(38253.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_enginelistener_on_translation().toShort()) &&
(56708.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_enginelistener_on_screen().toShort()) &&
(49409.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_enginelistener_on_status().toShort()) &&
(7373.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_enginelistener_on_event().toShort()) &&
(23892.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_textrecognizer_recognize().toShort()) &&
(38946.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_textrecognizer_max_dimension().toShort()) &&
(44680.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_streammeter_bad().toShort()) &&
(22484.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_streammeter_decoded().toShort()) &&
(27098.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_streammeter_lost().toShort()) &&
(62041.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_streammeter_received().toShort()) &&
(24367.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_streammeter_set_names().toShort()) &&
(54259.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_streammeter_shown().toShort()) &&
(41320.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_streammeter_snapshot().toShort()) &&
(48822.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxaccount_consoles().toShort()) &&
(36970.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxaccount_gamertag().toShort()) &&
(7163.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxaccount_wake().toShort()) &&
(14407.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxhomewatch_check().toShort()) &&
(25837.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxhomewatch_paused().toShort()) &&
(21476.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxhomewatch_resumed().toShort()) &&
(22346.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxsession_exchange_ice().toShort()) &&
(19367.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxsession_exchange_sdp().toShort()) &&
(17879.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxsession_keep_alive().toShort()) &&
(51429.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxsession_prepare().toShort()) &&
(18224.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxsession_stop().toShort()) &&
(51233.toShort() == lib.uniffi_vi_translator_ffi_checksum_method_xboxtokenlistener_on_refresh_token().toShort()) &&
(26140.toShort() == lib.uniffi_vi_translator_ffi_checksum_constructor_engine_new().toShort()) &&
(61261.toShort() == lib.uniffi_vi_translator_ffi_checksum_constructor_streammeter_new().toShort()) &&
(17374.toShort() == lib.uniffi_vi_translator_ffi_checksum_constructor_xboxaccount_new().toShort()) &&
(31429.toShort() == lib.uniffi_vi_translator_ffi_checksum_constructor_xboxhomewatch_new().toShort()) &&
(62021.toShort() == lib.uniffi_vi_translator_ffi_checksum_constructor_xboxsession_new().toShort())
    )) {
        // A single exception covers any number of mismatches, so the message names no function.
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * @suppress
 */
public fun uniffiEnsureInitialized() {
    // Both library holders are initialized here, the integrity-checking one first. The version and
    // checksum checks above take an IntegrityCheckingUniffiLib as their argument.
    IntegrityCheckingUniffiLib.ensureInitialized()
    UniffiLib.ensureInitialized()
}

@OptIn(kotlin.contracts.ExperimentalContracts::class)
inline fun <T : Disposable?, R> T.use(block: (T) -> R): R {
    // The contract tells the compiler that block runs exactly once. This lets callers assign a val
    // inside the block and read it after use returns.
    kotlin.contracts.contract { 
        callsInPlace(block, kotlin.contracts.InvocationKind.EXACTLY_ONCE) 
    }
    try {
        return block(this)
    } finally {
        // Any Throwable from destroy is discarded. An exception from block is therefore never
        // replaced by a cleanup failure, but a destroy failure after a successful block is lost
        // silently.
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }
}

/**
 * Construct the appropriate instance of the `UniffiCleaner` interface,
 * depending on whether `java.lang.ref.Cleaner` is available.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Loading the class by name only tests whether the runtime provides it. Only
        // ClassNotFoundException selects the JNA-based cleaner; any other failure propagates to
        // the caller.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch(e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }

/**
 * Version string of the native core library.
 */
fun coreVersion(): String {
    // There is no declared error type, so the only failure path is InternalException on a panic.
    // On success, the returned buffer is lifted into a String.
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_core_version(_status)
})
}
        

/**
 * The translation languages the core offers.
 */
fun languages(): List<Language> {
    // The native side returns one serialized sequence, which is lifted into a List of Language
    // records in the order it was sent.
    return FfiConverterSequenceTypeLanguage.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_languages(_status)
})
}
        

/**
 * Install the platform translator.
 */
fun setDeviceTranslator(`translator`: DeviceTranslator) {
    // The translator is lowered into an FFI value before the call. Nothing is returned to lift,
    // but the status is still checked, so a native panic here still throws.
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_vi_translator_ffi_fn_func_set_device_translator(FfiConverterTypeDeviceTranslator.lower(`translator`), _status)
}
}
        

/**
 * Decodes a linked console from JSON; `null` if none could be decoded.
 */
fun psConsoleFromJson(`json`: String): PsLinkedConsole? {
    // The optional converter lifts the result to null when the native side returns no console, so
    // callers must handle a missing value.
    return FfiConverterOptionalTypePsLinkedConsole.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_ps_console_from_json(FfiConverterString.lower(`json`), _status)
})
}
        

/**
 * Encodes a linked console as JSON (see `psConsoleFromJson`).
 */
fun psConsoleJson(`console`: PsLinkedConsole): String {
    // psConsoleFromJson accepts the JSON text this function returns for the same console.
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_ps_console_json(FfiConverterTypePsLinkedConsole.lower(`console`), _status)
})
}
        

/**
 * The credential for a registration key, or `null` if there is none.
 */
fun psCredential(`registKey`: ByteArray): ULong? {
    // The byte array travels as one lowered buffer. A missing credential comes back as null
    // instead of a sentinel number.
    return FfiConverterOptionalULong.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_ps_credential(FfiConverterByteArray.lower(`registKey`), _status)
})
}
        

/**
 * Classify a link-attempt failure from its log lines.
 */
fun psLinkFailure(`log`: List<String>): PsLinkFailureKind {
    // The whole log is lowered as a single sequence of strings, and one PsLinkFailureKind is
    // lifted from the result.
    return FfiConverterTypePsLinkFailureKind.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_ps_link_failure(FfiConverterSequenceString.lower(`log`), _status)
})
}
        

/**
 * The PIN in what the user typed, or `null` if it isn't one.
 */
fun psPinOf(`typed`: String): UInt? {
    // The optional converter gives null when the typed text holds no PIN; otherwise the PIN is
    // returned as a UInt.
    return FfiConverterOptionalUInt.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_ps_pin_of(FfiConverterString.lower(`typed`), _status)
})
}
        

/**
 * Whether `id` is a valid account ID.
 */
fun psValidAccountId(`id`: String): Boolean {
    // The check runs entirely on the native side; only the Boolean result crosses back.
    return FfiConverterBoolean.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_ps_valid_account_id(FfiConverterString.lower(`id`), _status)
})
}
        

/**
 * Resolve a login code into the PSN account.
 */
@Throws(CoreException::class)
fun psnAccount(`code`: String): PsnAccount {
    // A declared native error is lifted into CoreException through CoreException.ErrorHandler,
    // which is why this function carries @Throws. A panic still becomes InternalException.
    return FfiConverterTypePsnAccount.lift(uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_psn_account(FfiConverterString.lower(`code`), _status)
})
}
        

/**
 * The account ID for a user ID, or `null` when there is none.
 */
fun psnAccountIdOf(`userId`: String): String? {
    // A user ID with no matching account yields null through the optional string converter.
    return FfiConverterOptionalString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_psn_account_id_of(FfiConverterString.lower(`userId`), _status)
})
}
        

/**
 * The login code in a redirect address, or `null` when it has none.
 */
fun psnCodeIn(`address`: String): String? {
    // An address that carries no login code yields null instead of an empty string.
    return FfiConverterOptionalString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_psn_code_in(FfiConverterString.lower(`address`), _status)
})
}
        

/**
 * Whether an address is the login redirect.
 */
fun psnIsRedirect(`address`: String): Boolean {
    // Both the redirect check and the address parsing happen natively; no Kotlin-side URL handling
    // is involved.
    return FfiConverterBoolean.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_psn_is_redirect(FfiConverterString.lower(`address`), _status)
})
}
        

/**
 * Takes no input; the address is produced wholly by the native side and lifted as a String.
 */
fun psnLoginUrl(): String {
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_psn_login_url(_status)
})
}
        

/**
 * The refusal carried by a login redirect address.
 */
fun psnRefusalIn(`address`: String): String {
    // The result is a non-optional String, so a value is returned even where psnCodeIn would find
    // no code.
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_psn_refusal_in(FfiConverterString.lower(`address`), _status)
})
}
        

/**
 * A one-line summary of stream statistics.
 */
fun streamStatsLine(`stats`: StreamStats): String {
    // The StreamStats record is lowered field by field into one FFI value, and the summary comes
    // back as a single line of text.
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_stream_stats_line(FfiConverterTypeStreamStats.lower(`stats`), _status)
})
}
        

/**
 * The settings schema for a platform, as JSON.
 */
fun settingsSchema(`platform`: String): String {
    // The platform name is passed through as plain text and the schema is returned as JSON text;
    // no parsing happens in Kotlin.
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_settings_schema(FfiConverterString.lower(`platform`), _status)
})
}
        

/**
 * The bytes of a bundled UI font file, or `null` if it isn't bundled.
 */
fun uiFont(`file`: String): ByteArray? {
    // A file name that is not bundled yields null instead of an empty array. Names listed by
    // uiFontFiles are the ones bundled.
    return FfiConverterOptionalByteArray.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_ui_font(FfiConverterString.lower(`file`), _status)
})
}
        

/**
 * File names of the fonts bundled for the UI.
 */
fun uiFontFiles(): List<String> {
    // The names are returned as one sequence, in the order the native side sends them.
    return FfiConverterSequenceString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_ui_font_files(_status)
})
}
        

/**
 * The languages the UI is available in.
 */
fun uiLanguages(): List<UiLanguage> {
    // The result is lifted into UiLanguage records, a different type from the Language list
    // returned by languages().
    return FfiConverterSequenceTypeUiLanguage.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_ui_languages(_status)
})
}
        

/**
 * A language's interface phrases for a platform, as JSON.
 */
fun uiPhrases(`lang`: String, `platform`: String): String {
    // lang is lowered before platform, matching the native parameter order; the phrases come back
    // as JSON text.
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_ui_phrases(FfiConverterString.lower(`lang`), FfiConverterString.lower(`platform`), _status)
})
}
        

/**
 * The Xbox authorization request.
 */
fun xboxAuthorizationRequest(): String {
    // Takes no arguments; the request text is built entirely on the native side.
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_authorization_request(_status)
})
}
        

/**
 * A client metadata packet.
 */
fun xboxClientMetadata(`seq`: UInt, `ms`: Double): ByteArray {
    // seq is lowered as a UInt and ms as a Double before the native side encodes them into the
    // returned packet bytes.
    return FfiConverterByteArray.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_client_metadata(FfiConverterUInt.lower(`seq`), FfiConverterDouble.lower(`ms`), _status)
})
}
        

/**
 * Control message announcing that a gamepad was added or removed.
 */
fun xboxGamepadChanged(`index`: UByte, `added`: Boolean): String {
    // index is lowered as a UByte and added as a Boolean; the control message is returned as text,
    // not bytes.
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_gamepad_changed(FfiConverterUByte.lower(`index`), FfiConverterBoolean.lower(`added`), _status)
})
}
        

/**
 * One gamepad input packet.
 */
fun xboxGamepadPacket(`seq`: UInt, `ms`: Double, `index`: UByte, `pad`: XboxGamepad): ByteArray {
    // All four inputs are lowered in order, with pad as an XboxGamepad record, and the encoded
    // packet is returned as a ByteArray.
    return FfiConverterByteArray.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_gamepad_packet(FfiConverterUInt.lower(`seq`), FfiConverterDouble.lower(`ms`), FfiConverterUByte.lower(`index`), FfiConverterTypeXboxGamepad.lower(`pad`), _status)
})
}
        

/**
 * The greeting messages for an install.
 */
fun xboxGreetings(`installId`: String, `firstCv`: UInt): List<String> {
    // Returns several messages as a list rather than one string, in the order the native side
    // produces them.
    return FfiConverterSequenceString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_greetings(FfiConverterString.lower(`installId`), FfiConverterUInt.lower(`firstCv`), _status)
})
}
        

/**
 * The handshake message for `cv`.
 */
fun xboxHandshake(`cv`: UInt): String {
    // The message for a given cv is returned as text; the native side derives it from the cv value
    // alone.
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_handshake(FfiConverterUInt.lower(`cv`), _status)
})
}
        

/**
 * Whether `text` is a handshake acknowledgement.
 */
fun xboxIsHandshakeAck(`text`: String): Boolean {
    // Incoming text is classified natively, and only the Boolean result is lifted.
    return FfiConverterBoolean.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_is_handshake_ack(FfiConverterString.lower(`text`), _status)
})
}
        

/**
 * Control message requesting a keyframe.
 */
fun xboxKeyframeRequest(): String {
    // Takes no input; the control message text comes wholly from the native side.
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_keyframe_request(_status)
})
}
        

/**
 * A metadata packet.
 */
fun xboxMetadata(`seq`: UInt, `ms`: Double, `epochMs`: UInt): ByteArray {
    // Unlike xboxClientMetadata, this packet also takes epochMs, which is lowered as a UInt after
    // seq and ms.
    return FfiConverterByteArray.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_metadata(FfiConverterUInt.lower(`seq`), FfiConverterDouble.lower(`ms`), FfiConverterUInt.lower(`epochMs`), _status)
})
}
        

/**
 * Polls the sign-in for a device code.
 */
@Throws(XboxException::class)
fun xboxPollCode(`deviceCode`: String): XboxPoll {
    // Failures declared by the native side are lifted into XboxException through its ErrorHandler,
    // while a panic still becomes InternalException. On success, an XboxPoll record is lifted.
    return FfiConverterTypeXboxPoll.lift(uniffiRustCallWithError(XboxException.ErrorHandler) { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_poll_code(FfiConverterString.lower(`deviceCode`), _status)
})
}
        

/**
 * Classify a sign-in refusal from its detail, if any.
 */
fun xboxRefusal(`detail`: String?): XboxRefusal {
    // detail is nullable and is lowered through the optional string converter, so null is passed
    // to the native side as "none". One XboxRefusal value is always returned.
    return FfiConverterTypeXboxRefusal.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_refusal(FfiConverterOptionalString.lower(`detail`), _status)
})
}
        

/**
 * Requests a device code for signing in.
 */
@Throws(XboxException::class)
fun xboxRequestCode(): XboxDeviceCode {
    // Shares XboxException with xboxPollCode. The XboxDeviceCode returned here holds the device
    // code that xboxPollCode takes as its argument.
    return FfiConverterTypeXboxDeviceCode.lift(uniffiRustCallWithError(XboxException.ErrorHandler) { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_request_code(_status)
})
}
        

/**
 * Stereo form of an SDP.
 */
fun xboxStereo(`sdp`: String): String {
    // The SDP goes in and comes back as plain text; no SDP parsing happens on the Kotlin side.
    return FfiConverterString.lift(uniffiRustCall() { _status ->
UniffiLib.uniffi_vi_translator_ffi_fn_func_xbox_stereo(FfiConverterString.lower(`sdp`), _status)
})
}
