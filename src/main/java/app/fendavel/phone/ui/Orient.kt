/*
 * Counts callers that need the screen free to rotate and requests portrait again once none remain.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.content.pm.ActivityInfo

/**
 * Process-wide screen-orientation holder. The requesters are counted; portrait
 * is restored once the last holder releases.
 */
object Orient {
    @JvmStatic
    var held = 0
    fun release(act: Activity) {
        // Clamped at zero, so extra releases cannot drive the count negative; portrait is
        // re-requested every time the count is zero.
        held = (held - 1).coerceAtLeast(0)
        if (held == 0) act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    // A fresh call drops all holders before forcing portrait.
    fun upright(act: Activity, fresh: Boolean = false) {
        if (fresh) held = 0
        if (held == 0 && act.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
