/*
 * The handle keeping shared by the native objects written here (the same as Engine's): a call
 * counter that starts at 1 for the owner keeps the handle alive while calls run, each call gets a
 * fresh clone, and whichever release brings the counter to 0 frees the handle through the cleaner.
 * The clean action holds only the handle and the free function, never the object.
 */
package app.fendavel.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

abstract class UniffiObject internal constructor(
    private val handle: Long,
    private val clone: (Long, UniffiRustCallStatus) -> Long,
    free: (Long, UniffiRustCallStatus) -> Unit,
) : Disposable, AutoCloseable {
    private val cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle, free))
    private val wasDestroyed = AtomicBoolean(false)
    private val callCounter = AtomicLong(1)

    // Only the first call drops the owner's reference.
    override fun destroy() {
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) cleanable.clean()
    }

    @Synchronized
    override fun close() = destroy()

    internal fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = callCounter.get()
            if (c == 0L) throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            if (c == Long.MAX_VALUE) throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) cleanable.clean()
        }
    }

    fun uniffiCloneHandle(): Long = uniffiRustCall { clone(handle, it) }

    private class UniffiCleanAction(private val handle: Long, private val free: (Long, UniffiRustCallStatus) -> Unit) : Runnable {
        override fun run() = uniffiRustCall { free(handle, it) }
    }
}
