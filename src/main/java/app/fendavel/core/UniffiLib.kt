/*
 * Binds the native vi_translator_ffi library to Kotlin through JNA direct mapping: when the
 * object's init block runs, each external function below is matched by name to a native symbol.
 * Native objects cross as Long handles, which constructors and clone functions give out and free
 * functions release. Strings and structured values cross as RustBuffer values. Most calls take a
 * UniffiRustCallStatus as their last argument, and the native side reports the call's outcome
 * there, so callers check it before using the return value. The init block must finish before any
 * external function is called, and it also registers the vtables of the four interfaces that
 * Kotlin implements.
 */
package app.fendavel.core

import com.sun.jna.Native

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.
internal object UniffiLib {
    /**
     * Runs once, the first time the object is touched, under the JVM's class-initialization lock,
     * so concurrent first callers all wait for loading to finish. If anything here throws, the
     * object fails to initialize and every later access fails as well.
     */
    init {
        // Direct mapping binds every external function declared in this object to the native
        // symbol with exactly the same name, so renaming a declaration here breaks its binding.
        // findLibraryName supplies the library name that is passed to the loader.
        Native.register(UniffiLib::class.java, findLibraryName("vi_translator_ffi"))
        // The callback registrations come after Native.register because the init_callback_vtable
        // functions declared below only work once that line has bound them. Moving these calls
        // above it would reach unlinked functions.
        uniffiCallbackInterfaceDeviceTranslator.register(this)
        uniffiCallbackInterfaceEngineListener.register(this)
        uniffiCallbackInterfaceTextRecognizer.register(this)
        uniffiCallbackInterfaceXboxTokenListener.register(this)
    }

    /**
     * Created on first use rather than in the init block. Kotlin's default lazy mode builds it
     * only once, even when several threads ask for it at the same moment. Every later access
     * returns that same instance.
     */
    internal val CLEANER: UniffiCleaner by lazy {
        UniffiCleaner.create()
    }

    // Touching the object runs its init block, which loads the native library.
    internal fun ensureInitialized() {
    }

    /**
     * Each clone function takes an existing handle and returns a second Long handle for the same
     * native object, and the original stays usable. Every returned handle is its own obligation
     * and must reach the matching free function exactly once. Failure is reported through
     * uniffiOutErr, not through a special return value.
     */
    external fun uniffi_vi_translator_ffi_fn_clone_devicetranslator(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_vi_translator_ffi_fn_clone_engine(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_vi_translator_ffi_fn_clone_enginelistener(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_vi_translator_ffi_fn_clone_streammeter(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_vi_translator_ffi_fn_clone_textrecognizer(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_vi_translator_ffi_fn_clone_xboxaccount(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_vi_translator_ffi_fn_clone_xboxhomewatch(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_vi_translator_ffi_fn_clone_xboxsession(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_vi_translator_ffi_fn_clone_xboxtokenlistener(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    /**
     * Builds the engine from two directory paths, passed as RustBuffer-encoded strings, and the
     * Long handles of a recognizer and a listener. Both belong to callback interfaces whose
     * vtables are installed in the init block, so that registration has to happen before the
     * engine can call back into them.
     */
    external fun uniffi_vi_translator_ffi_fn_constructor_engine_new(`dataDir`: RustBuffer.ByValue,`dbDir`: RustBuffer.ByValue,`recognizer`: Long,`listener`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    /**
     * Takes no arguments, so uniffiOutErr is the only channel through which it can report a
     * problem. The returned Long is the new meter's handle.
     */
    external fun uniffi_vi_translator_ffi_fn_constructor_streammeter_new(uniffiOutErr: UniffiRustCallStatus,
    ): Long
    /**
     * Takes a refresh token as a RustBuffer and the handle of a token listener. The listener
     * interface has its own vtable registered in the init block, and the matching on_refresh_token
     * entry point is declared near the end of this object.
     */
    external fun uniffi_vi_translator_ffi_fn_constructor_xboxaccount_new(`refreshToken`: RustBuffer.ByValue,`listener`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    /**
     * Needs an account handle from the account constructor or a clone of one. Passing a handle
     * that has already been freed breaks the rule kept by the free functions.
     */
    external fun uniffi_vi_translator_ffi_fn_constructor_xboxhomewatch_new(`account`: Long,`consoleId`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    /**
     * Like the home-watch constructor, it takes an account handle and a console id. resolution and
     * tzMinutes are plain 32-bit Ints, and nothing converts or checks them on this side.
     */
    external fun uniffi_vi_translator_ffi_fn_constructor_xboxsession_new(`account`: Long,`consoleId`: RustBuffer.ByValue,`resolution`: Int,`tzMinutes`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    /**
     * Each free function releases one handle. After that call the handle value must not reach any
     * other function here, and freeing it a second time is outside the contract. A handle from a
     * clone needs its own free, so one constructor call plus two clones means three frees.
     */
    external fun uniffi_vi_translator_ffi_fn_free_devicetranslator(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_free_engine(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_free_enginelistener(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_free_streammeter(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_free_textrecognizer(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_free_xboxaccount(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_free_xboxhomewatch(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_free_xboxsession(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_free_xboxtokenlistener(`handle`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * Top-level functions take no object handle. Those that return RustBuffer.ByValue give back a
     * buffer owned by the native allocator, which ffi_vi_translator_ffi_rustbuffer_free must
     * release once its contents have been read.
     */
    external fun uniffi_vi_translator_ffi_fn_func_core_version(uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_languages(uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_ps_console_from_json(`json`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_ps_console_json(`console`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_ps_credential(`registKey`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_ps_link_failure(`log`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_ps_pin_of(`typed`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Boolean results come back as a Byte, not a Kotlin Boolean: under UniFFI's encoding, 0 stands
     * for false and 1 for true. The other Byte-returning predicates below use the same encoding.
     */
    external fun uniffi_vi_translator_ffi_fn_func_ps_valid_account_id(`id`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Byte
    external fun uniffi_vi_translator_ffi_fn_func_psn_account(`code`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_psn_account_id_of(`userId`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_psn_code_in(`address`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_psn_is_redirect(`address`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Byte
    external fun uniffi_vi_translator_ffi_fn_func_psn_login_url(uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_psn_refusal_in(`address`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Hands a DeviceTranslator callback handle to the library at module level rather than to a
     * single engine object. The vtable for that interface has to be registered first, as the init
     * block does.
     */
    external fun uniffi_vi_translator_ffi_fn_func_set_device_translator(`translator`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_func_settings_schema(`platform`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_stream_stats_line(`stats`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_ui_font(`file`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_ui_font_files(uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_ui_languages(uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_ui_phrases(`lang`: RustBuffer.ByValue,`platform`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_xbox_authorization_request(uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * seq is an Int and ms a Double. The functions that build packets below take the same pair, so
     * both values have to be passed in this order.
     */
    external fun uniffi_vi_translator_ffi_fn_func_xbox_client_metadata(`seq`: Int,`ms`: Double,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Both arguments are single Bytes, so swapping their positions still compiles and only
     * misbehaves at run time.
     */
    external fun uniffi_vi_translator_ffi_fn_func_xbox_gamepad_changed(`index`: Byte,`added`: Byte,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Takes the same seq and ms pair as the metadata functions, plus a Byte index and the pad
     * state encoded in a RustBuffer.
     */
    external fun uniffi_vi_translator_ffi_fn_func_xbox_gamepad_packet(`seq`: Int,`ms`: Double,`index`: Byte,`pad`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_xbox_greetings(`installId`: RustBuffer.ByValue,`firstCv`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_xbox_handshake(`cv`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_xbox_is_handshake_ack(`text`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Byte
    external fun uniffi_vi_translator_ffi_fn_func_xbox_keyframe_request(uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_xbox_metadata(`seq`: Int,`ms`: Double,`epochMs`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_xbox_poll_code(`deviceCode`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_xbox_refusal(`detail`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_xbox_request_code(uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_func_xbox_stereo(`sdp`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Each init_callback_vtable function gives the native side a JNA structure of function
     * pointers for one interface that Kotlin implements. None of them takes a call status, so they
     * cannot report failure. Only the four interfaces registered in the init block have one.
     */
    external fun uniffi_vi_translator_ffi_fn_init_callback_vtable_devicetranslator(`vtable`: UniffiVTableCallbackInterfaceDeviceTranslator,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_init_callback_vtable_enginelistener(`vtable`: UniffiVTableCallbackInterfaceEngineListener,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_init_callback_vtable_textrecognizer(`vtable`: UniffiVTableCallbackInterfaceTextRecognizer,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_init_callback_vtable_xboxtokenlistener(`vtable`: UniffiVTableCallbackInterfaceXboxTokenListener,
    ): Unit
    /**
     * Although it belongs to a callback interface, this entry point calls into the native side
     * with a handle in ptr. The text and language go as RustBuffer strings, and the result comes
     * back the same way.
     */
    external fun uniffi_vi_translator_ffi_fn_method_devicetranslator_translate(`ptr`: Long,`text`: RustBuffer.ByValue,`lang`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Both resolution arguments are plain Ints and the call returns nothing, so a rejection can
     * show up only in uniffiOutErr.
     */
    external fun uniffi_vi_translator_ffi_fn_method_engine_adopt_stream_resolutions(`ptr`: Long,`ps5`: Int,`xbox`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_method_engine_config_json(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_find_tvs(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_font_list(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_game(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_games(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_home_address(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_lan_info(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_list_tvs(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_local_viewer_url(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_memory_clear(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_method_engine_memory_clear_machine(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_method_engine_memory_stats_json(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Returns a raw 64-bit Long, as process_areas and both process_frame variants do. Nothing on
     * this side converts the value.
     */
    external fun uniffi_vi_translator_ffi_fn_method_engine_no_picture(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_vi_translator_ffi_fn_method_engine_overlay_state_json(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_page_options(`ptr`: Long,`game`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_pair_tv(`ptr`: Long,`address`: RustBuffer.ByValue,`code`: RustBuffer.ByValue,`deviceName`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_perf_json(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_prepare(`ptr`: Long,`game`: RustBuffer.ByValue,`language`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * frameWidth and frameHeight give the size of the frame that the areas refer to. The areas
     * themselves travel serialized in a RustBuffer, so their layout must match what the native
     * side reads.
     */
    external fun uniffi_vi_translator_ffi_fn_method_engine_process_areas(`ptr`: Long,`frameWidth`: Int,`frameHeight`: Int,`areas`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    /**
     * An rgba buffer carries four bytes per pixel, so a 1280 by 720 frame takes 1280 × 720 × 4 =
     * 3,686,400 bytes. Width and height travel separately, and nothing here derives them from the
     * buffer length.
     */
    external fun uniffi_vi_translator_ffi_fn_method_engine_process_frame(`ptr`: Long,`rgba`: RustBuffer.ByValue,`width`: Int,`height`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    /**
     * Here the pixels are given as a raw memory address and a byte length, both Longs, instead of
     * a RustBuffer. The memory at that address must stay valid and unchanged for the whole call.
     * If it holds four bytes per pixel like the rgba variant, a 1920 by 1080 frame needs len
     * 8,294,400.
     */
    external fun uniffi_vi_translator_ffi_fn_method_engine_process_frame_at(`ptr`: Long,`address`: Long,`len`: Long,`width`: Int,`height`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun uniffi_vi_translator_ffi_fn_method_engine_read_areas(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The folder path goes as a RustBuffer string, while paddle and fresh each cross as a single
     * Byte.
     */
    external fun uniffi_vi_translator_ffi_fn_method_engine_read_pages_folder(`ptr`: Long,`dir`: RustBuffer.ByValue,`paddle`: Byte,`fresh`: Byte,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * max crosses as a signed 32-bit Int, so a caller holding a larger or unsigned count must
     * narrow it to that range before the call.
     */
    external fun uniffi_vi_translator_ffi_fn_method_engine_recent_lines(`ptr`: Long,`max`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Returns its answer in the Byte boolean encoding, and the id goes as a RustBuffer string.
     */
    external fun uniffi_vi_translator_ffi_fn_method_engine_remove_tv(`ptr`: Long,`id`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Byte
    external fun uniffi_vi_translator_ffi_fn_method_engine_screen_json(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_set_target_lang(`ptr`: Long,`code`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * on goes out as a Byte, and the result comes back as a Byte in the same 0 or 1 encoding.
     */
    external fun uniffi_vi_translator_ffi_fn_method_engine_set_tv_on(`ptr`: Long,`id`: RustBuffer.ByValue,`on`: Byte,
    uniffiOutErr: UniffiRustCallStatus,
    ): Byte
    external fun uniffi_vi_translator_ffi_fn_method_engine_start_sync(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * The port is a Kotlin Short, which is signed. A port above 32767, such as 50000, therefore
     * travels as the Short -15536, which has the same 16 bits. The call returns an Int from the
     * native side.
     */
    external fun uniffi_vi_translator_ffi_fn_method_engine_start_tv_server(`ptr`: Long,`port`: Short,
    uniffiOutErr: UniffiRustCallStatus,
    ): Int
    external fun uniffi_vi_translator_ffi_fn_method_engine_stop_tv_server(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes the same rgba, width and height arguments as process_frame but returns a RustBuffer.
     * That buffer must be freed after it has been read.
     */
    external fun uniffi_vi_translator_ffi_fn_method_engine_take_snapshot(`ptr`: Long,`rgba`: RustBuffer.ByValue,`width`: Int,`height`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_engine_update_config(`ptr`: Long,`patch`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * These EngineListener entry points take a handle in ptr and call into the native side. Calls
     * in the other direction, from native code to Kotlin, go through the vtable registered in the
     * init block.
     */
    external fun uniffi_vi_translator_ffi_fn_method_enginelistener_on_event(`ptr`: Long,`name`: RustBuffer.ByValue,`json`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_method_enginelistener_on_screen(`ptr`: Long,`layoutJson`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_method_enginelistener_on_status(`ptr`: Long,`message`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_method_enginelistener_on_translation(`ptr`: Long,`line`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * The stream meter entry points all take the meter handle. bad and shown take nothing else,
     * while received and lost add a Long each. snapshot returns a RustBuffer that must be freed
     * after reading.
     */
    external fun uniffi_vi_translator_ffi_fn_method_streammeter_bad(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * micros is a Long count of microseconds, so a 16.7 millisecond decode is passed as 16,700.
     * width and height go as Ints.
     */
    external fun uniffi_vi_translator_ffi_fn_method_streammeter_decoded(`ptr`: Long,`micros`: Long,`width`: Int,`height`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_method_streammeter_lost(`ptr`: Long,`count`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_method_streammeter_received(`ptr`: Long,`bytes`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * codec and decoder are both RustBuffer strings of the same type, so swapping them still
     * compiles.
     */
    external fun uniffi_vi_translator_ffi_fn_method_streammeter_set_names(`ptr`: Long,`codec`: RustBuffer.ByValue,`decoder`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_method_streammeter_shown(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_method_streammeter_snapshot(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The recognizer's limit comes back as a plain Int. The recognize entry point below is named
     * for bgra pixels, while the engine's frame functions are named for rgba, so the two names
     * disagree on channel order.
     */
    external fun uniffi_vi_translator_ffi_fn_method_textrecognizer_max_dimension(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Int
    /**
     * The pixels go in a RustBuffer with separate Int width and height. The result is another
     * RustBuffer, which must be freed after reading.
     */
    external fun uniffi_vi_translator_ffi_fn_method_textrecognizer_recognize(`ptr`: Long,`bgra`: RustBuffer.ByValue,`width`: Int,`height`: Int,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_xboxaccount_consoles(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_xboxaccount_gamertag(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Takes the console id as a RustBuffer string and returns nothing, so only uniffiOutErr shows
     * whether the call succeeded.
     */
    external fun uniffi_vi_translator_ffi_fn_method_xboxaccount_wake(`ptr`: Long,`consoleId`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    external fun uniffi_vi_translator_ffi_fn_method_xboxhomewatch_check(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Returns its result in the Byte boolean encoding, while the resumed entry point below returns
     * nothing.
     */
    external fun uniffi_vi_translator_ffi_fn_method_xboxhomewatch_paused(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Byte
    external fun uniffi_vi_translator_ffi_fn_method_xboxhomewatch_resumed(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * Both exchange entry points send one RustBuffer and get another back. Every call therefore
     * yields a native buffer that must be freed once it has been read.
     */
    external fun uniffi_vi_translator_ffi_fn_method_xboxsession_exchange_ice(`ptr`: Long,`mine`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_xboxsession_exchange_sdp(`ptr`: Long,`offer`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun uniffi_vi_translator_ffi_fn_method_xboxsession_keep_alive(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * Returns a plain Int. stop and keep_alive return nothing. stop is separate from the session's
     * free function, which is still what releases the handle.
     */
    external fun uniffi_vi_translator_ffi_fn_method_xboxsession_prepare(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Int
    external fun uniffi_vi_translator_ffi_fn_method_xboxsession_stop(`ptr`: Long,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes the listener handle in ptr and the token as a RustBuffer string, calling into the
     * native side like the EngineListener entry points.
     */
    external fun uniffi_vi_translator_ffi_fn_method_xboxtokenlistener_on_refresh_token(`ptr`: Long,`refreshToken`: RustBuffer.ByValue,
    uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * The four rustbuffer functions manage buffers owned by the native allocator: alloc makes one
     * of size bytes, from_bytes builds one from a ForeignBytes view of JVM-side memory, free gives
     * one back, and reserve makes room for additional more bytes. Sizes cross as Longs.
     */
    external fun ffi_vi_translator_ffi_rustbuffer_alloc(`size`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun ffi_vi_translator_ffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun ffi_vi_translator_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffiOutErr: UniffiRustCallStatus,
    ): Unit
    /**
     * The buffer returned here is the one the caller continues with. The value passed in is not
     * kept in use after the call.
     */
    external fun ffi_vi_translator_ffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Each return type has four future functions that share one protocol. poll takes the future
     * handle, a continuation callback and a Long of callbackData, and the callback is told when
     * polling should go on. complete reads the result once the future is ready, and free releases
     * the handle. cancel asks an unfinished future to stop.
     */
    external fun ffi_vi_translator_ffi_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    /**
     * cancel takes only the handle and no status, so it cannot report whether cancelling had any
     * effect. The handle still has to reach free afterwards.
     */
    external fun ffi_vi_translator_ffi_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * complete is the only call in each group that takes a UniffiRustCallStatus, so an error
     * raised by the future's body surfaces here and not at poll. For this u8 group the value comes
     * back widened to an Int.
     */
    external fun ffi_vi_translator_ffi_rust_future_complete_u8(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): Int
    external fun ffi_vi_translator_ffi_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_i8(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_complete_i8(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): Byte
    external fun ffi_vi_translator_ffi_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_u16(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_complete_u16(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): Int
    external fun ffi_vi_translator_ffi_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_i16(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_complete_i16(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): Short
    external fun ffi_vi_translator_ffi_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_u32(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_complete_u32(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): Int
    external fun ffi_vi_translator_ffi_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_i32(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_complete_i32(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): Int
    external fun ffi_vi_translator_ffi_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_u64(`handle`: Long,
    ): Unit
    /**
     * The u64 and i64 groups both complete with a Long, so the signatures do not tell the two
     * apart, and the caller must pick the group that matches the result's type.
     */
    external fun ffi_vi_translator_ffi_rust_future_complete_u64(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun ffi_vi_translator_ffi_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_i64(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_complete_i64(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): Long
    external fun ffi_vi_translator_ffi_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_f32(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_complete_f32(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): Float
    external fun ffi_vi_translator_ffi_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_f64(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_complete_f64(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): Double
    /**
     * Completes with a RustBuffer.ByValue, which the caller frees after reading, just as it frees
     * buffers returned by the synchronous calls.
     */
    external fun ffi_vi_translator_ffi_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_complete_rust_buffer(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    external fun ffi_vi_translator_ffi_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_cancel_void(`handle`: Long,
    ): Unit
    external fun ffi_vi_translator_ffi_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * Completes with Unit, so the status argument is the only way to learn whether the future
     * failed. The handle still needs free_void afterwards.
     */
    external fun ffi_vi_translator_ffi_rust_future_complete_void(`handle`: Long,uniffiOutErr: UniffiRustCallStatus,
    ): Unit
}
