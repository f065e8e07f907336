/*
 * Paints the wrapped drawable rotated by a fixed angle about the centre of its bounds, forwarding
 * alpha and colour filter to it.
 */
package app.fendavel.phone.ui

import android.graphics.Canvas
import android.graphics.ColorFilter

// Static rotated icon - paint only, no per-frame bitmap or allocation.
class RotatedDrawable(private val d: android.graphics.drawable.Drawable, private val degrees: Float) :
    android.graphics.drawable.Drawable() {
    init { setBounds(d.bounds) }
    override fun draw(c: Canvas) {
        c.save()
        // The save and restore around this keep the rotation from affecting later drawing on the
        // same canvas.
        c.rotate(degrees, bounds.exactCenterX(), bounds.exactCenterY())
        // Syncs the wrapped bounds on each draw, so the intrinsic size below then reports these
        // bounds.
        d.bounds = bounds
        d.draw(c)
        c.restore()
    }
    override fun getIntrinsicWidth() = d.bounds.width()
    override fun getIntrinsicHeight() = d.bounds.height()
    override fun setAlpha(a: Int) { d.alpha = a }
    override fun setColorFilter(f: ColorFilter?) { d.colorFilter = f }
    @Suppress("DEPRECATION")
    override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
}
