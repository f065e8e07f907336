package app.fendavel.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class EngineListenerImpl: Disposable, AutoCloseable, EngineListener
{

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The cleaner frees the handle if this object becomes unreachable without destroy being
        // called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, which destroy removes. The handle is freed only
    // when the count reaches 0, so a call in progress delays freeing until it returns.
    private val callCounter = AtomicLong(1L)

    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Repeat calls are harmless because destroy's compare-and-set runs the release only once.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means the handle was already released, and a released object can never be used
            // again.
            if (c == 0L) {
                throw IllegalStateException("${this::class.java.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from overflowing when the counter is already at its maximum.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.java.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Each call passes a fresh clone rather than the stored handle itself.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Frees the native handle; holds only the handle, not the owning object.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // A zero handle marks an object built with NoHandle, which owns nothing.
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't free it.
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_vi_translator_ffi_fn_free_enginelistener(handle, status)
            // A failure while freeing surfaces through this status check.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            // NoHandle objects have no native counterpart, so they cannot make calls.
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        val cloned = UniffiLib.uniffi_vi_translator_ffi_fn_clone_enginelistener(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return cloned
    }

    // Interface implementation for EngineListener
    override fun `onTranslation`(`line`: TranslatedLine) =
        callWithHandle {
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_vi_translator_ffi_fn_method_enginelistener_on_translation(
        it,
        FfiConverterTypeTranslatedLine.lower(`line`),
        status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    }
    

    override fun `onScreen`(`layoutJson`: kotlin.String?) =
        callWithHandle {
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_vi_translator_ffi_fn_method_enginelistener_on_screen(
        it,
        FfiConverterOptionalString.lower(`layoutJson`),
        status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    }
    

    override fun `onStatus`(`message`: kotlin.String) =
        callWithHandle {
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_vi_translator_ffi_fn_method_enginelistener_on_status(
        it,
        FfiConverterString.lower(`message`),
        status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    }
    

    override fun `onEvent`(`name`: kotlin.String, `json`: kotlin.String) =
        callWithHandle {
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_vi_translator_ffi_fn_method_enginelistener_on_event(
        it,
        FfiConverterString.lower(`name`),
        FfiConverterString.lower(`json`),
        status
)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    }
    

    

    

    

    
    companion object 
}
