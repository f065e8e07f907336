/*
 * Supplies pixel snapshots; snapshotLater calls snapshot synchronously, logging any
 * RuntimeException and passing null to the callback instead.
 */
package app.fendavel.phone.read

import android.util.Log

interface Frame {

    fun snapshot(): Snapshot

    fun snapshotLater(done: (Snapshot?) -> Unit) {
        val copy = try {
            snapshot()
        } catch (error: RuntimeException) {
            Log.w("Frame", "copy failed", error)
            null
        }
        done(copy)
    }
}
