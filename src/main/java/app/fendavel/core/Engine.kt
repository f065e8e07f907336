/*
 * Wraps a native engine object, reached through a Long handle, as a Kotlin class whose methods
 * each lower their arguments, call one native function, check the returned call status and lift
 * the result back into Kotlin types. Every method goes through callWithHandle, which raises a
 * shared call counter so that destroy, close or the cleaner cannot free the native object while a
 * call is still running. The counter starts at 1 for ownership, and the last decrement to zero,
 * whether from destroy or from the end of a call, runs the clean action that frees the handle.
 * Each call passes a fresh clone of the handle rather than the stored one. Failures come back
 * through the status object and are turned into exceptions by the error handler each method names.
 */
package app.fendavel.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Keeps three states: live (counter at least 1, not destroyed), destroyed with calls still in
 * flight (flag set, counter above 0), and freed (counter 0, every further call throws
 * IllegalStateException).
 */
class Engine: Disposable, AutoCloseable, EngineInterface {

    /**
     * The first parameter only selects this overload; the handle is stored and a clean action
     * holding a copy of it is registered, so the native object is freed when cleanable.clean() is
     * reached.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Creates an instance that owns no native handle.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks an instance with nothing to free; uniffiCloneHandle rejects it, so
        // every engine method on such an instance throws InternalException.
        this.handle = 0
        // No cleanable is registered, so the safe-call clean() in destroy and callWithHandle does
        // nothing for this instance.
        this.cleanable = null
    }

    /**
     * Lowers the two directory strings, the recognizer and the listener, then builds the native
     * engine; the resulting handle is passed to the UniffiWithHandle constructor.
     */
    constructor(dataDir: kotlin.String, dbDir: kotlin.String, recognizer: TextRecognizer, listener: EngineListener) :
        this(UniffiWithHandle,
    UniffiRustCallStatus().let { status ->
        val newHandle = UniffiLib.uniffi_vi_translator_ffi_fn_constructor_engine_new(
            FfiConverterString.lower(dataDir),FfiConverterString.lower(dbDir),FfiConverterTypeTextRecognizer.lower(recognizer),FfiConverterTypeEngineListener.lower(listener),status)
        // If construction fails this throws CoreException before the primary constructor runs, so
        // no handle is stored and no clean action is registered.
        uniffiCheckCallStatus(CoreException.ErrorHandler, status)
        newHandle
    })

    /**
     * Owned native handle; zero only for the NoHandle constructor.
     */
    protected val handle: Long
    /**
     * Null only for the NoHandle constructor; otherwise clean() frees the native engine.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's reference; each running call adds 1, and reaching 0 frees the
     * native object. Example: idle 1, during a call 2, after the call 1, after destroy 0 and clean
     * runs.
     */
    private val callCounter: AtomicLong = AtomicLong(1L)

    /**
     * Reports only that destroy was called; calls that began before it may still be running until
     * the counter reaches zero.
     */
    val uniffiIsDestroyed: kotlin.Boolean
        get() = this.wasDestroyed.get()

    /**
     * The compareAndSet makes the owner's decrement happen once, so repeated destroy or close
     * calls cannot push the counter below the calls in flight.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no call is in flight; if a call is running, the counter goes
                // from 2 to 1 here and that call's finally block does the cleanup instead.
                cleanable?.clean()
            }
        }
    }

    /**
     * Delegates to destroy, so AutoCloseable use such as a use block releases the owner's
     * reference the same way.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Runs block with a cloned handle while holding a counted reference, and is the only way the
     * engine methods reach the native object.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Take a reference so the handle stays alive for the duration of the call.
        while (true) {
            // Reads the counter and retries the compareAndSet below until no other thread has
            // changed it in between, so the increment is never taken from a counter that has
            // already reached zero.
            val c = this.callCounter.get()
            if (c == 0L) {
                // Zero means the last reference was dropped and the native object was freed, so no
                // new call may start.
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping to a negative count, which would break the zero test used
            // for freeing.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }

            if (this.callCounter.compareAndSet(c, c + 1L)) {
                break
            }
        }

        // Now we can safely do the method call without the handle being destroyed
        // concurrently, the call counter is at least 2 since we checked above
        try {
            // The clone is taken inside the counted region; if cloning throws, for example on a
            // NoHandle instance, the finally block still returns the reference.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Runs the cleanup when destroy was called while this call was in flight and this
                // is the last reference to end.
                cleanable?.clean()
            }
        }
    }

    /**
     * Returns a new handle from the native clone function for one call; the stored handle stays
     * owned by this object and is freed only by the clean action.
     */
    fun uniffiCloneHandle(): kotlin.Long {
        // Only the NoHandle constructor leaves handle at zero.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        // Every native call receives its own clone of the handle.
        val status = UniffiRustCallStatus()
        val cloned = UniffiLib.uniffi_vi_translator_ffi_fn_clone_engine(handle, status)
        // Methods declared without @Throws check their status with the null error handler, while
        // fallible ones pass their own exception type's handler.
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return cloned
    }

    /**
     * Each method below follows the same sequence: fresh status, native call with the cloned
     * handle plus lowered arguments, status check, then a lift of the raw result to the declared
     * Kotlin type.
     */
    override fun configJson(): kotlin.String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_config_json(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    /**
     * Hands the engine the PS5 and Xbox stream resolutions.
     */
    fun adoptStreamResolutions(ps5: kotlin.UInt, xbox: kotlin.UInt)
        =
    callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_adopt_stream_resolutions(
            it, FfiConverterUInt.lower(ps5),FfiConverterUInt.lower(xbox),status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    }

    override fun findTvs(): List<FoundTv> =
        FfiConverterSequenceTypeFoundTv.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_find_tvs(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    override fun fontList(): List<kotlin.String> =
        FfiConverterSequenceString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_font_list(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    override fun game(): kotlin.String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_game(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    override fun games(): List<Game> =
        FfiConverterSequenceTypeGame.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_games(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    /**
     * Lifted through the optional-string converter, so a null return is a valid result rather than
     * an error.
     */
    override fun homeAddress(): kotlin.String? =
        FfiConverterOptionalString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_home_address(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    override fun lanInfo(): kotlin.String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_lan_info(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    override fun listTvs(): List<TvInfo> =
        FfiConverterSequenceTypeTvInfo.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_list_tvs(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    override fun localViewerUrl(): kotlin.String? =
        FfiConverterOptionalString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_local_viewer_url(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    /**
     * Returns the block's Unit result; only the status check can surface a failure here.
     */
    override fun memoryClear()
        =
    callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_memory_clear(
            it, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    }

    override fun memoryStatsJson(): kotlin.String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_memory_stats_json(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    /**
     * Failures become CoreException through its ErrorHandler; the raw result is lifted to an
     * unsigned 64-bit value.
     */
    @Throws(CoreException::class)
    override fun noPicture(): kotlin.ULong =
        FfiConverterULong.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_no_picture(
                    it, status)
                uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                result
            }
        )

    override fun overlayStateJson(): kotlin.String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_overlay_state_json(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    /**
     * The game string is lowered before the call, within the same counted region as the handle.
     */
    override fun pageOptions(game: kotlin.String): kotlin.String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_page_options(
                    it, FfiConverterString.lower(game),status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    /**
     * Uses PairException's handler, so a failed pairing throws PairException instead of
     * CoreException.
     */
    @Throws(PairException::class)
    override fun pairTv(address: kotlin.String, code: kotlin.String, deviceName: kotlin.String): kotlin.String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_pair_tv(
                    it, FfiConverterString.lower(address),FfiConverterString.lower(code),FfiConverterString.lower(deviceName),status)
                uniffiCheckCallStatus(PairException.ErrorHandler, status)
                result
            }
        )

    override fun perfJson(): kotlin.String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_perf_json(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    @Throws(CoreException::class)
    override fun prepare(game: kotlin.String, language: kotlin.String)
        =
    callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_prepare(
            it, FfiConverterString.lower(game),FfiConverterString.lower(language),status)
        uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    }

    /**
     * Width, height and the area list are lowered in argument order before the handle-bearing
     * call; a native failure throws CoreException.
     */
    @Throws(CoreException::class)
    override fun processAreas(frameWidth: kotlin.UInt, frameHeight: kotlin.UInt, areas: List<AreaWords>): kotlin.ULong =
        FfiConverterULong.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_process_areas(
                    it, FfiConverterUInt.lower(frameWidth),FfiConverterUInt.lower(frameHeight),FfiConverterSequenceTypeAreaWords.lower(areas),status)
                uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                result
            }
        )

    /**
     * The RGBA bytes are lowered together with width and height; any relation between their sizes
     * is left to the native side.
     */
    @Throws(CoreException::class)
    override fun processFrame(rgba: kotlin.ByteArray, width: kotlin.UInt, height: kotlin.UInt): kotlin.ULong =
        FfiConverterULong.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_process_frame(
                    it, FfiConverterByteArray.lower(rgba),FfiConverterUInt.lower(width),FfiConverterUInt.lower(height),status)
                uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                result
            }
        )

    /**
     * Like processFrame, but the RGBA bytes stay where they are: the engine reads len bytes at the
     * native address.
     */
    @Throws(CoreException::class)
    fun processFrameAt(address: kotlin.ULong, len: kotlin.ULong, width: kotlin.UInt, height: kotlin.UInt): kotlin.ULong =
        FfiConverterULong.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_process_frame_at(
                    it, FfiConverterULong.lower(address),FfiConverterULong.lower(len),FfiConverterUInt.lower(width),FfiConverterUInt.lower(height),status)
                uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                result
            }
        )

    /**
     * Reads a folder of page scans, with paddle choosing the OCR, and returns the engine's report.
     */
    @Throws(CoreException::class)
    fun readPagesFolder(dir: kotlin.String, paddle: kotlin.Boolean, fresh: kotlin.Boolean): kotlin.String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_read_pages_folder(
                    it, FfiConverterString.lower(dir),FfiConverterBoolean.lower(paddle),FfiConverterBoolean.lower(fresh),status)
                uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                result
            }
        )

    override fun readAreas(): List<ReadArea> =
        FfiConverterSequenceTypeReadArea.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_read_areas(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    /**
     * The max argument is lowered as an unsigned 32-bit value and passed unchanged.
     */
    override fun recentLines(max: kotlin.UInt): List<RecentLine> =
        FfiConverterSequenceTypeRecentLine.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_recent_lines(
                    it, FfiConverterUInt.lower(max),status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    /**
     * The Boolean result is lifted from the native return value.
     */
    override fun removeTv(id: kotlin.String): kotlin.Boolean =
        FfiConverterBoolean.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_remove_tv(
                    it, FfiConverterString.lower(id),status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    override fun screenJson(): kotlin.String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_screen_json(
                    it, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    /**
     * Returns nothing; an unaccepted code surfaces only as a CoreException from the status check.
     */
    @Throws(CoreException::class)
    override fun setTargetLang(code: kotlin.String)
        =
    callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_set_target_lang(
            it, FfiConverterString.lower(code),status)
        uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    }

    /**
     * Wakes or sleeps a paired TV; the Boolean result is lifted from the native return value.
     */
    fun setTvOn(id: kotlin.String, on: kotlin.Boolean): kotlin.Boolean =
        FfiConverterBoolean.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_set_tv_on(
                    it, FfiConverterString.lower(id),FfiConverterBoolean.lower(on),status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
                result
            }
        )

    override fun startSync()
        =
    callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_start_sync(
            it, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    }

    /**
     * Takes and returns an unsigned 16-bit port; the returned value is whatever the native server
     * reports, which may differ from the requested one.
     */
    @Throws(CoreException::class)
    override fun startTvServer(port: kotlin.UShort): kotlin.UShort =
        FfiConverterUShort.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_start_tv_server(
                    it, FfiConverterUShort.lower(port),status)
                uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                result
            }
        )

    override fun stopTvServer()
        =
    callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_stop_tv_server(
            it, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    }

    /**
     * Takes the same RGBA, width and height inputs as processFrame but returns a lifted string
     * instead of an unsigned count.
     */
    @Throws(CoreException::class)
    override fun takeSnapshot(rgba: kotlin.ByteArray, width: kotlin.UInt, height: kotlin.UInt): kotlin.String =
        FfiConverterString.lift(
            callWithHandle {
                val status = UniffiRustCallStatus()
                val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_take_snapshot(
                    it, FfiConverterByteArray.lower(rgba),FfiConverterUInt.lower(width),FfiConverterUInt.lower(height),status)
                uniffiCheckCallStatus(CoreException.ErrorHandler, status)
                result
            }
        )

    /**
     * The patch string is passed as is; a rejected patch throws CoreException.
     */
    @Throws(CoreException::class)
    override fun updateConfig(patch: kotlin.String)
        =
    callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_engine_update_config(
            it, FfiConverterString.lower(patch),status)
        uniffiCheckCallStatus(CoreException.ErrorHandler, status)
    }

    /**
     * Declared without members, so it adds nothing to the class's behavior.
     */
    companion object

    /**
     * A nested rather than inner class, so the action captures only the Long handle and never the
     * Engine instance it cleans up after.
     */
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // A zero handle owns no native object.
                return
            }
            val status = UniffiRustCallStatus()
            // Frees the native engine that the stored handle refers to; this is the only path that
            // releases it.
            UniffiLib.uniffi_vi_translator_ffi_fn_free_engine(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }
}
