/*
 * Wraps a native Xbox account object that is referenced by a long handle. Every method runs
 * through callWithHandle, which raises a reference counter so the object cannot be freed mid-call
 * and hands the native function a freshly cloned handle. A failing status is turned into
 * XboxException, and successful results are lifted into Kotlin values. destroy or close drops the
 * creation reference, and whichever drop brings the counter to zero runs the cleaner action that
 * frees the native object.
 */
package app.fendavel.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A signed-in Xbox account.
 */
public open class XboxAccount: Disposable, AutoCloseable, XboxAccountInterface
{

    /**
     * @suppress
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    public constructor(noHandle: NoHandle) {
        // A zero handle marks a fake object: no cleaner is registered, and uniffiCloneHandle
        // rejects it.
        this.handle = 0
        this.cleanable = null
    }

    public constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action holds only the handle, so registering it does not keep this wrapper
        // reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the reference held until destroy, and each in-flight call adds one. For
    // example, an idle live object reads 1, reads 2 during a call and returns to 1 afterwards;
    // once it reaches 0 it never rises again.
    private val callCounter = AtomicLong(1)

    public val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    // When calls are still running, destroy only lowers the count, and the last finishing call
    // frees the object.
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
        // Because destroy ignores repeats, closing an already destroyed object does nothing.
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy already ran and no call holds a reference, so the native object
            // may be freed.
            if (c == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            // Refusing at Long.MAX_VALUE keeps the increment below from wrapping to a negative
            // count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a cloned handle obtained for this call rather than the stored handle.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Handles the zero-handle fake, whose registration never happens in the shown
            // constructors, defensively.
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_vi_translator_ffi_fn_free_xboxaccount(handle, status)
            // Uses the null error handler, so any failure while freeing surfaces only as a generic
            // status error.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    fun uniffiCloneHandle(): Long {
        // Throwing here stops fake objects from reaching callWithHandle's native calls.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        val clonedHandle = UniffiLib.uniffi_vi_translator_ffi_fn_clone_xboxaccount(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clonedHandle
    }

    /**
     * Create a client over a stored refresh token.
     *
     * `listener` receives each new refresh token.
     */
    public constructor(refreshToken: kotlin.String, listener: XboxTokenListener) :
        this(
        UniffiWithHandle,
        kotlin.run {
            val status = UniffiRustCallStatus()
            // The token string and listener are lowered into FFI form, and a failing status throws
            // before any wrapper gets a handle.
            val newHandle = UniffiLib.uniffi_vi_translator_ffi_fn_constructor_xboxaccount_new(FfiConverterString.lower(refreshToken), FfiConverterTypeXboxTokenListener.lower(listener), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            newHandle
        })

    @Throws(XboxException::class)
    override fun `consoles`(): List<XboxConsoleInfo> {
        // XboxException's handler converts a failing status into the thrown error, and otherwise
        // the returned buffer is lifted into a list of XboxConsoleInfo.
        return callWithHandle {
            val uniffiRustCallStatus = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_xboxaccount_consoles(
                it,
                uniffiRustCallStatus
            )
            uniffiCheckCallStatus(XboxException, uniffiRustCallStatus)
            result
        }.let {
            FfiConverterSequenceTypeXboxConsoleInfo.lift(it)
        }
    }

    @Throws(XboxException::class)
    override fun `gamertag`(): kotlin.String {
        // This follows the same path as consoles, but the result buffer is lifted into a String.
        return callWithHandle {
            val uniffiRustCallStatus = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_vi_translator_ffi_fn_method_xboxaccount_gamertag(
                it,
                uniffiRustCallStatus
            )
            uniffiCheckCallStatus(XboxException, uniffiRustCallStatus)
            result
        }.let {
            FfiConverterString.lift(it)
        }
    }

    @Throws(XboxException::class)
    override fun `wake`(`consoleId`: kotlin.String) {
        // The native call returns nothing, so only the status is checked, and errors throw
        // XboxException.
        callWithHandle {
            val uniffiRustCallStatus = UniffiRustCallStatus()
            UniffiLib.uniffi_vi_translator_ffi_fn_method_xboxaccount_wake(
                it,
                FfiConverterString.lower(consoleId),
                uniffiRustCallStatus
            )
            uniffiCheckCallStatus(XboxException, uniffiRustCallStatus)
        }
    }

    public companion object {

    }
}
