/*
 * A horizontal row pairs a label that takes all spare width with a fixed 44 by 26 dp pill drawn by
 * an inner view. Tapping an enabled row flips the state, repaints the pill and then reports the
 * new value through the callback.
 */
package app.fendavel.phone.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/** A labelled row with a drawn switch; tapping the row toggles it. */
class SwitchRow(
    private val k: Kit,
    label: String,
    on: Boolean,
    small: Boolean,
    private val changed: (Boolean) -> Unit,
) : LinearLayout(k.ctx) {
    /**
     * Only set and the row's click handler change this; the drawing reads it on each repaint.
     */
    var on = on
        private set
    private val track = Track()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(k.text(label, if (small) k.base - 1f else k.base,
            k.text,
            if (small) k.bold else k.regular),
            LinearLayout.LayoutParams(0, -2, 1f))
        addView(track, LinearLayout.LayoutParams(k.dp(44), k.dp(26)).apply {
            marginStart = k.dp(10)
        })
        setPadding(0, k.dp(if (small) 6 else 11), 0, k.dp(if (small) 6 else 11))
        minimumHeight = k.dp(if (small) 44 else k.touch)
        isClickable = true
        setOnClickListener {
            // A disabled row keeps its state and never calls the callback.
            if (!isEnabled) return@setOnClickListener
            set(!this.on); changed(this.on)
        }
    }

    /**
     * Redraws the pill but does not call the callback.
     */
    fun set(v: Boolean) { on = v; track.invalidate() }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else 0.45f
    }

    private inner class Track : View(k.ctx) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(c: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            val r = RectF(0f, 0f, w, h)
            if (on) p.shader = LinearGradient(0f, 0f, w, 0f, k.sunsetFrom, k.sunsetTo, Shader.TileMode.CLAMP)
            else { p.shader = null; p.color = k.panel3 }
            c.drawRoundRect(r, h / 2, h / 2, p)
            // Clears the gradient so the knob paints solid white.
            p.shader = null; p.color = Color.WHITE
            // Knob radius is 3 dp under half the height, leaving a 3 dp rim.
            val pad = h / 2 - k.dp(3)
            // The knob sits at the end side when on, mirrored for right-to-left layouts.
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            // With w=44 and h=26, the centre is at 31 when on in left-to-right layouts, otherwise
            // at 13.
            c.drawCircle(if (on != rtl) w - h / 2 else h / 2, h / 2, pad, p)
        }
    }
}
