/*
 * Shows recent lines from `source` in a black full-screen dialog that keeps the screen on and
 * hides the system bars, with a control bar pinned over the top of the text. `show()` applies the
 * saved orientation, draws with a forced scroll to the bottom and opens the dialog; `update()`
 * redraws from `source` without forcing the scroll. The size, English and rotation controls write
 * to `Prefs` and redraw. On dismissal the activity gets back the orientation it requested at
 * construction, and then `onClose` runs. `controls()` must run before `styleEnglish()` or
 * `orient()`, because it assigns the `lateinit` buttons those methods touch.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.fendavel.phone.Prefs
import app.fendavel.phone.R
import app.fendavel.phone.core.Line

/**
 * Full-screen live view. The translation takes the whole display, and a small
 * control bar floats over the text for size, English, orientation and closing.
 */
class LiveFull(
    private val act: Activity,
    private val k: Kit,
    private val rtl: Boolean,
    private val source: () -> List<Line>,
) {
    private val prefs = Prefs(act)
    private val dialog = Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    /**
     * Bottom gravity, together with the viewport filling the scroll view, keeps a short list
     * sitting at the bottom of the screen.
     */
    private val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.BOTTOM }
    private val scroll = ScrollView(act).apply {
        isFillViewport = true; isVerticalScrollBarEnabled = false; addView(list, FrameLayout.LayoutParams(-1, -2))
    }
    private val sizeLabel = TextView(act)
    /**
     * Captured once at construction. The dismiss listener restores it, so rotation changes made
     * while the view is open do not outlive it.
     */
    private val before = act.requestedOrientation

    /**
     * Starts at -1 so the first draw always differs from `newestNow`, which is 0 when the list is
     * empty.
     */
    private var newest = -1L
    /** Called when the view is dismissed. */
    var onClose: (() -> Unit)? = null

    init {
        // A plain window with no title bar; the body sizes it to the whole display.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(FrameLayout(act).apply {
            setBackgroundColor(Color.BLACK)
            // The 64dp top margin keeps the last of the text clear of the control bar overlaid at
            // the top.
            addView(scroll, FrameLayout.LayoutParams(-1, -1).apply { topMargin = k.dp(64) })
            addView(controls(), FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        })
        dialog.window?.run {
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
        // Bars are hidden when the dialog shows, once its window decor exists.
        dialog.setOnShowListener { hideSystemBars() }
        dialog.setOnDismissListener { act.requestedOrientation = before; onClose?.invoke() }
        // Runs after `controls()` has assigned `englishButton` inside `setContentView`. Calling it
        // earlier would throw an uninitialized `lateinit` error.
        styleEnglish(); showSize()
    }

    fun show() { orient(); draw(true); dialog.show() }
    fun update() = draw(false)

    private fun draw(force: Boolean) {
        // Only the last 30 lines are shown. Every call rebuilds all views from scratch.
        val items = source().takeLast(MAX_LINES)
        val newestNow = items.lastOrNull()?.id ?: 0L
        list.removeAllViews()

        if (items.isEmpty()) {
            list.addView(TextView(act).apply {
                text = T("Translations appear here as the game shows text.")
                setTextColor(0xFF8F84A3.toInt()); textSize = k.base + 1
                gravity = Gravity.CENTER; setPadding(k.dp(24), k.dp(24), k.dp(24), k.dp(24))
            }, LinearLayout.LayoutParams(-1, -2))
        }
        val size = prefs.liveTextSize
        items.forEachIndexed { i, l -> list.addView(lineView(l, size, i == items.lastIndex), LinearLayout.LayoutParams(-1, -2)) }

        // Auto-scrolls only on a forced draw or when the newest line id changed, so an update that
        // only edits text leaves the user's scroll position alone. The scroll is posted so it runs
        // after the new children are laid out.
        if (force || newestNow != newest) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        newest = newestNow
    }

    // ----------------------------------------------------------------- text

    private fun lineView(l: Line, size: Float, latest: Boolean): View = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(k.dp(20), k.dp(12), k.dp(20), k.dp(12))
        // Older lines fade back by opacity.
        alpha = if (latest) 1f else 0.55f

        if (prefs.liveEnglish && l.original.isNotBlank()) addView(TextView(act).apply {
            text = l.original; setTextColor(0xFF9A90AD.toInt())
            // The English is half the translation size with a floor of 13sp. For example, size 40
            // gives 20, and size 16 gives 8, which is raised to 13.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, (size * 0.5f).coerceAtLeast(13f))
            // The English sits above the translation and is always laid out left to right.
            textDirection = View.TEXT_DIRECTION_LTR
            // For right-to-left targets the English is aligned to the view end, so it lines up
            // with the translation's side.
            textAlignment = if (rtl) View.TEXT_ALIGNMENT_VIEW_END else View.TEXT_ALIGNMENT_VIEW_START
        })

        addView(TextView(act).apply {
            // An empty translation shows an ellipsis, so the line still takes space.
            text = l.translated.ifEmpty { "…" }
            setTextColor(0xFFFFFFFF.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            typeface = if (rtl) k.font("Tajawal-Bold.ttf") else k.bold
            setLineSpacing(0f, 1.2f)
            // The translation follows the direction of the target language.
            textDirection = if (rtl) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
        })
    }

    private fun resize(by: Float) {
        // The size is clamped to 16–72. For example, 70 + 4 gives 74, stored as 72, and 16 − 4 is
        // stored as 16. A forced redraw follows.
        prefs.liveTextSize = (prefs.liveTextSize + by).coerceIn(MIN_SIZE, MAX_SIZE)
        showSize(); draw(true)
    }
    private fun showSize() { sizeLabel.text = prefs.liveTextSize.toInt().toString() }

    private fun styleEnglish() {
        val on = prefs.liveEnglish
        // The sunset background marks English as on; the translucent round background marks it as
        // off.
        englishButton.background = if (on) k.sunset(999) else k.round(0x33FFFFFF, 999)
        englishButton.contentDescription = T("Show the English")
    }

    // -------------------------------------------------------------- controls

    private lateinit var englishButton: TextView
    /**
     * Its text stays empty until `orient()` sets the label, which first happens in `show()`.
     */
    private lateinit var rotateButton: TextView

    private fun controls(): View = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(k.dp(10), k.dp(8), k.dp(10), k.dp(8)); setBackgroundColor(0xCC000000.toInt())

        // Smaller and larger are separate controls, each with its own label.
        addView(pill("A\u2212", T("Smaller text")) { resize(-SIZE_STEP) })
        addView(sizeLabel.apply {
            setTextColor(0xFFBDB3CC.toInt()); textSize = k.base - 2; typeface = k.bold
            gravity = Gravity.CENTER; minWidth = k.dp(36)
        })
        addView(pill("A+", T("Larger text")) { resize(SIZE_STEP) })
        addView(gap())

        // Toggles the stored preference, restyles the button and redraws, so every line gains or
        // drops its English row.
        englishButton = pill("EN", onClick = { prefs.liveEnglish = !prefs.liveEnglish; styleEnglish(); draw(true) })
        addView(englishButton)
        addView(gap())

        // Orientation cycles auto, portrait, landscape.
        rotateButton = pill("", onClick = { prefs.liveRotation = when (prefs.liveRotation) {
            "auto" -> "portrait"; "portrait" -> "landscape"; else -> "auto"
        }; orient() })
        // The rotation cycle maps any value it does not recognise to "auto", and `orient()`
        // applies the new choice at once.
        addView(rotateButton)

        // A zero-width spacer with weight 1 takes the spare width and pushes the close button to
        // the right edge.
        addView(View(act), LinearLayout.LayoutParams(0, 1, 1f))
        addView(k.iconButton(R.drawable.ic_close, T("Close")) { dialog.dismiss() }
            .apply {
                setImageDrawable(k.tinted(R.drawable.ic_close, Color.WHITE, 22))
                background = k.round(0x33FFFFFF, 999)
            })
    }

    private fun orient() {
        // `orient()` treats any stored value other than "portrait" or "landscape" as full-sensor
        // auto-rotation.
        val (o, label) = when (prefs.liveRotation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT to T("Portrait")
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE to T("Landscape")
            else -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR to T("Auto-rotate")
        }
        act.requestedOrientation = o
        rotateButton.text = "⟳  $label"
        rotateButton.contentDescription = label
    }

    @Suppress("DEPRECATION")
    private fun hideSystemBars() {
        dialog.window?.let { w ->
            if (Build.VERSION.SDK_INT >= 30) {
                w.insetsController?.run {
                    hide(WindowInsets.Type.systemBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                w.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
        }
    }

    private fun pill(label: String, contentDesc: String? = null, onClick: () -> Unit) =
        TextView(act).apply {
            text = label; setTextColor(Color.WHITE); textSize = k.base
            typeface = k.bold; gravity = Gravity.CENTER
            // Every pill is at least `k.touch` dp in both directions, whatever its label.
            minWidth = k.dp(k.touch); minHeight = k.dp(k.touch)
            setPadding(k.dp(14), 0, k.dp(14), 0)
            background = k.round(0x33FFFFFF, 999)
            // Keep the pill label left to right.
            textDirection = View.TEXT_DIRECTION_LTR
            if (contentDesc != null) this.contentDescription = contentDesc
            isClickable = true; setOnClickListener { onClick() }
            k.pressFeedback(this)
        }

    private fun gap() = View(act).apply { layoutParams = LinearLayout.LayoutParams(k.dp(8), 1) }

    companion object {
        /**
         * `MAX_LINES` caps the views rebuilt per draw, and sizes are in sp, moved in steps of 4.
         */
        const val MAX_LINES = 30
        const val SIZE_STEP = 4f
        const val MIN_SIZE = 16f
        const val MAX_SIZE = 72f
    }
}
