/*
 * Holds one process-wide current surface that components set and clear, a drawing flag, and an
 * optional hook told of every cleared surface.
 */
package app.fendavel.phone.ps

import android.view.Surface

/**
 * Holds the video surface currently set for display, shared between the components that use it.
 */
object VideoOut {
    // Called with each surface passed to clear, if set.
    @Volatile
    internal var release: (((Surface) -> Unit))? = null

    @Volatile
    var surface: Surface? = null
        private set
    @Volatile
    var drawing: Boolean = false
        internal set

    fun set(s: Surface) { surface = s }

    fun clear(s: Surface) {
        // Only a matching surface is forgotten, but release hears of any surface passed in.
        if (surface == s) { surface = null; drawing = false }
        release?.invoke(s)
    }
}
