package app.fendavel.phone.ui

import android.view.View

// Pads a full-window view by the status and navigation bars' insets, so
// its content is not drawn under them.
@Suppress("DEPRECATION")
fun clearOfSystemBars(v: View) {
    v.setOnApplyWindowInsetsListener { view, insets ->
        view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
            insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
        insets
    }
}
