/*
 * Wraps a native stream meter behind a Long handle and forwards event counts and snapshot requests
 * across the FFI boundary. Every method goes through callWithHandle, which raises a shared call
 * counter, passes a handle cloned by uniffiCloneHandle to the native call, checks the returned
 * status, then lowers the counter again. The counter starts at 1 for the owner's own reference.
 * destroy or close drops that reference once, and whichever decrement reaches zero runs the
 * registered cleanup action that frees the native object. Objects built with NoHandle carry handle
 * 0 and never free anything.
 */
package app.fendavel.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class StreamMeter : Disposable, AutoCloseable, StreamMeterInterface {

    /**
     * Adopts an existing handle and registers a UniffiCleanAction with the shared cleaner, so the
     * clean call in destroy or callWithHandle frees that handle.
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Creates a new native object; the status check runs before the handle is stored.
     */
    constructor() :
        this(
            UniffiWithHandle,
            kotlin.run {
                val _status = UniffiRustCallStatus()
                val newHandle = UniffiLib.uniffi_vi_translator_ffi_fn_constructor_streammeter_new(_status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
                newHandle
            },
        )

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // Handle 0 marks a fake: uniffiCloneHandle rejects it, and UniffiCleanAction skips it.
        this.handle = 0L
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * 1 is the owner's reference and each in-flight call adds one; 0 means the native object has
     * been freed.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    /**
     * Drops only the owner's reference, so calls still running keep the object alive. For example,
     * with one call in flight the counter is 2, destroy makes it 1, and the call's own decrement
     * to 0 triggers clean.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Returns block's result after pinning the object for the call's duration. For example, if the
     * counter reads 3 and another thread changes it before compareAndSet(3, 4), the loop rereads
     * and retries.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the object is already freed; incrementing from zero would hand out a dead
            // handle.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping around to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives the cloned handle, not the stored one.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Frees the native object when the owner is cleaned up.
    private class UniffiCleanAction(
        private val handle: Long,
    ) : Runnable {

        /**
         * Runs at most once per registration when clean is called, freeing the native handle and
         * checking the status.
         */
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            val _status = UniffiRustCallStatus()
            UniffiLib.uniffi_vi_translator_ffi_fn_free_streammeter(handle, _status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        }
    }

    /**
     * Throws InternalException for NoHandle objects; otherwise asks the native side for a new
     * handle to the same object.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val _status = UniffiRustCallStatus()
        val clonedHandle = UniffiLib.uniffi_vi_translator_ffi_fn_clone_streammeter(handle, _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        return clonedHandle
    }

    /**
     * Each event method follows one pattern: a fresh status, the native call with the handle and
     * lowered arguments, then a status check.
     */
    override fun `bad`() = callWithHandle {
        val _status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_streammeter_bad(
            it,
            _status,
        )
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
            

    /**
     * Unsigned Kotlin values are lowered by their converters before they cross the boundary.
     */
    override fun `decoded`(`micros`: ULong, `width`: UInt, `height`: UInt) = callWithHandle {
        val _status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_streammeter_decoded(
            it,
            FfiConverterULong.lower(`micros`),FfiConverterUInt.lower(`width`),FfiConverterUInt.lower(`height`),
            _status,
        )
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
        

    override fun `lost`(`count`: ULong) = callWithHandle {
        val _status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_streammeter_lost(
            it,
            FfiConverterULong.lower(`count`),
            _status,
        )
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
            

    override fun `received`(`bytes`: ULong) = callWithHandle {
        val _status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_streammeter_received(
            it,
            FfiConverterULong.lower(`bytes`),
            _status,
        )
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
            

    override fun `setNames`(`codec`: String, `decoder`: String) = callWithHandle {
        val _status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_streammeter_set_names(
            it,
            FfiConverterString.lower(`codec`),FfiConverterString.lower(`decoder`),
            _status,
        )
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
            

    override fun `shown`() = callWithHandle {
        val _status = UniffiRustCallStatus()
        UniffiLib.uniffi_vi_translator_ffi_fn_method_streammeter_shown(
            it,
            _status,
        )
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
            

    /**
     * The raw value is lifted into StreamStats only after callWithHandle has released its counter
     * increment.
     */
    override fun `snapshot`(): StreamStats = 
        FfiConverterTypeStreamStats.lift(
    callWithHandle {
        val _status = UniffiRustCallStatus()
        val value = UniffiLib.uniffi_vi_translator_ffi_fn_method_streammeter_snapshot(
            it,
            _status,
        )
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        value
    }
        )
    
    companion object
    
}
