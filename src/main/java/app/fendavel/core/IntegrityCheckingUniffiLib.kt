/*
 * Binds the native library's contract-version and checksum entry points through JNA and runs the
 * library's startup checks the first time the object is touched. The init block loads and
 * registers the library, then passes this object to the contract-version check and the checksum
 * check. Any caller that must not reach the library before those checks uses ensureInitialized to
 * trigger the block. Each checksum function takes no arguments and returns an Int that the native
 * side supplies for one exported constructor, free function or method. The comparison itself
 * happens in the checks the init block calls.
 */
package app.fendavel.core

import com.sun.jna.Native

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.
internal object IntegrityCheckingUniffiLib {
    /**
     * This runs once, on first access to the object. If it throws, the JVM reports an initializer
     * error, and every later access to the object fails too.
     */
    init {
        // JNA direct mapping binds every external fun declared here to the native symbol of the
        // same name in the library that findLibraryName resolves for this component name.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "vi_translator_ffi"))
        // Registration has to come before both checks, because they reach the native side through
        // the external functions this call binds. An unbound external call would fail at call
        // time.
        uniffiCheckContractApiVersion(this)
        uniffiCheckApiChecksums(this)
    }

    // Calling this forces the init block above to run
    internal fun ensureInitialized() {}

    /**
     * Reports the native side's contract version as an Int. It is reachable through the object
     * handed to uniffiCheckContractApiVersion.
     */
    external fun ffi_vi_translator_ffi_uniffi_contract_version(): Int

    /**
     * The constructor checksums come first, one per exported constructor: engine, streammeter,
     * xboxaccount, xboxhomewatch and xboxsession, each named for its _new symbol.
     */
    external fun uniffi_vi_translator_ffi_checksum_constructor_engine_new(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_constructor_streammeter_new(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_constructor_xboxaccount_new(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_constructor_xboxhomewatch_new(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_constructor_xboxsession_new(

    ): Int

    /**
     * Free-function checksums follow, one per top-level exported function, in alphabetical order
     * of symbol name from core_version to xbox_stereo.
     */
    external fun uniffi_vi_translator_ffi_checksum_func_core_version(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_languages(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_ps_console_from_json(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_ps_console_json(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_ps_credential(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_ps_link_failure(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_ps_pin_of(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_ps_valid_account_id(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_psn_account(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_psn_account_id_of(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_psn_code_in(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_psn_is_redirect(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_psn_login_url(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_psn_refusal_in(

    ): Int

    /**
     * This entry covers a free function whose name says it takes a device translator. The
     * devicetranslator method checksum further down belongs to the same name.
     */
    external fun uniffi_vi_translator_ffi_checksum_func_set_device_translator(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_settings_schema(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_stream_stats_line(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_ui_font(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_ui_font_files(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_ui_languages(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_ui_phrases(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_authorization_request(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_client_metadata(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_gamepad_changed(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_gamepad_packet(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_greetings(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_handshake(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_is_handshake_ack(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_keyframe_request(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_metadata(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_poll_code(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_refusal(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_request_code(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_func_xbox_stereo(

    ): Int

    /**
     * Method checksums begin here, grouped by the lower-cased object or interface name that
     * prefixes each method name.
     */
    external fun uniffi_vi_translator_ffi_checksum_method_devicetranslator_translate(

    ): Int

    /**
     * The engine methods form the largest group, running through update_config. Adding, removing
     * or renaming one needs a matching external declaration here, or the symbol set no longer
     * lines up with the library.
     */
    external fun uniffi_vi_translator_ffi_checksum_method_engine_adopt_stream_resolutions(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_config_json(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_find_tvs(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_font_list(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_game(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_games(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_home_address(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_lan_info(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_list_tvs(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_local_viewer_url(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_memory_clear(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_memory_clear_machine(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_memory_stats_json(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_no_picture(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_overlay_state_json(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_page_options(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_pair_tv(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_perf_json(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_prepare(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_process_areas(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_process_frame(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_process_frame_at(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_read_areas(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_read_pages_folder(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_recent_lines(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_remove_tv(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_screen_json(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_set_target_lang(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_set_tv_on(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_start_sync(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_start_tv_server(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_stop_tv_server(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_take_snapshot(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_engine_update_config(

    ): Int

    /**
     * The enginelistener entries cover listener-style methods named on_event, on_screen, on_status
     * and on_translation.
     */
    external fun uniffi_vi_translator_ffi_checksum_method_enginelistener_on_event(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_enginelistener_on_screen(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_enginelistener_on_status(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_enginelistener_on_translation(

    ): Int

    /**
     * The streammeter methods follow, covering counters and a snapshot under the streammeter
     * prefix.
     */
    external fun uniffi_vi_translator_ffi_checksum_method_streammeter_bad(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_streammeter_decoded(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_streammeter_lost(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_streammeter_received(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_streammeter_set_names(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_streammeter_shown(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_streammeter_snapshot(

    ): Int

    /**
     * The textrecognizer methods cover max_dimension and recognize.
     */
    external fun uniffi_vi_translator_ffi_checksum_method_textrecognizer_max_dimension(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_textrecognizer_recognize(

    ): Int

    /**
     * The xboxaccount methods cover consoles, gamertag and wake; its constructor checksum sits in
     * the constructor group above.
     */
    external fun uniffi_vi_translator_ffi_checksum_method_xboxaccount_consoles(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_xboxaccount_gamertag(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_xboxaccount_wake(

    ): Int

    /**
     * The xboxhomewatch methods cover check, paused and resumed.
     */
    external fun uniffi_vi_translator_ffi_checksum_method_xboxhomewatch_check(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_xboxhomewatch_paused(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_xboxhomewatch_resumed(

    ): Int

    /**
     * The xboxsession methods cover exchange_ice, exchange_sdp, keep_alive, prepare and stop.
     */
    external fun uniffi_vi_translator_ffi_checksum_method_xboxsession_exchange_ice(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_xboxsession_exchange_sdp(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_xboxsession_keep_alive(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_xboxsession_prepare(

    ): Int

    external fun uniffi_vi_translator_ffi_checksum_method_xboxsession_stop(

    ): Int

    /**
     * This checksum sits under the xboxtokenlistener name, the same interface whose values
     * FfiConverterTypeXboxTokenListener turns into handles.
     */
    external fun uniffi_vi_translator_ffi_checksum_method_xboxtokenlistener_on_refresh_token(

    ): Int

}
