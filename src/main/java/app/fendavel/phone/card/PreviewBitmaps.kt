/*
 * Hands out preview bitmap slots in round-robin order and keeps what callers store, so bitmaps of
 * an unchanged size are reused. Both take and put lock the object, so callers on different threads
 * see consistent slots.
 */
package app.fendavel.phone.card

import android.graphics.Bitmap

/**
 * A tiny ring of reusable preview bitmaps, so a new bitmap is only needed when a slot is empty or
 * its bitmap no longer fits the requested size.
 */
object PreviewBitmaps {

    private const val COUNT = 4

    private val made = arrayOfNulls<Bitmap>(COUNT)
    private var next = 0

    /**
     * The next slot, with a live mutable bitmap of this size if it has one — or none, and then the
     * caller makes a fresh one and [put]s it.
     */
    @Synchronized
    fun take(w: Int, h: Int): Pair<Int, Bitmap?> {
        val slot = next
        // The ring wraps, so with COUNT 4 slots come out as 0, 1, 2, 3, 0, and so on.
        next = (slot + 1) % COUNT
        // A stored bitmap is reused only if it can still be drawn into at exactly this size.
        // Otherwise the caller gets null for this slot.
        val old = made[slot]?.takeIf {
            it.width == w && it.height == h && it.isMutable && !it.isRecycled
        }
        return slot to old
    }

    /** Stores a freshly made bitmap in the slot it was made for. */
    @Synchronized
    fun put(slot: Int, b: Bitmap) { made[slot] = b }
}
