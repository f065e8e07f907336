/*
 * The phone's part, played by the host: starts the activities and services the app asks for, lets
 * time pass, taps and types as a user would, and reads back what the screen shows (its visible
 * text and a PNG of its windows). Used by the start and by the tests.
 */
package app.fendavel.phone.host

import android.app.Activity
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import app.fendavel.phone.ui.Gamefa
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.server.StubServer
import java.io.File
import java.time.Duration

class Phone {
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    /** Activities covered by another one, which comes back to the front when that one goes. */
    private val stopped = HashSet<ActivityController<out Activity>>()
    private var toastsSeen = 0
    private val answered = HashSet<Any>()

    val app get() = RuntimeEnvironment.getApplication()
    val top: Activity? get() = activities.lastOrNull()?.get()

    init {
        // The system creates the manifest's content providers as the process starts.
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        for (p in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val c = Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>)
            // Unlike a phone's process, the JVM keeps statics between tests: ML Kit's provider refuses
            // to set up its context twice, and the first one stays in use.
            try { c.create(p) } catch (e: IllegalStateException) { if (e.message?.contains("already initialized") != true) throw e }
        }
    }

    /** Stands the app's servers up (stubs/server), as reachable as the real ones would be. */
    fun servers(): Phone {
        StubServer.start(File("stubs/server/data"), File(System.getProperty("stub.keystore")))
        return this
    }

    /** The state a finished sign-in as member [user] leaves: the token the server handed out, stored. */
    fun signedIn(user: String = "sara_k"): Phone {
        servers()
        Gamefa.save(app, StubServer.tokenFor(user), user)
        return this
    }

    /** Starts [intent]'s activity as the system would, then follows whatever it starts. */
    fun launch(intent: Intent): Phone {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        activities.lastOrNull()?.let { if (!it.get().isFinishing) cover(it) }
        activities += Robolectric.buildActivity(cls, intent).setup()
        settle()
        return this
    }

    /** The launcher's intent for this app, as the home screen sends it. */
    fun launcher(): Phone =
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Lets [seconds] of time pass on the main thread while background threads run for real. */
    fun wait(seconds: Double = 0.0): Phone {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            Thread.sleep(if (seconds > 0) 50 else 0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (seconds > 0) 50 else 0))
            settle()
        } while (System.nanoTime() < end)
        return this
    }

    /** Runs what the app asked of the system: activities and services started or stopped. */
    private fun settle() {
        val sa = shadowOf(app)
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val i = sa.nextStartedActivity ?: break
            if (i.component?.packageName == app.packageName) {
                val reuse = activities.firstOrNull { it.get().javaClass.name == i.component!!.className && !it.get().isFinishing }
                if (reuse != null && i.flags and (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    activities.lastOrNull()?.takeIf { it != reuse }?.let(::cover)
                    activities.remove(reuse); activities += reuse; front(reuse.newIntent(i))
                } else launch(i)
            }
        }
        while (true) {
            val i = sa.nextStartedService ?: break
            val name = i.component?.className ?: continue
            val sc = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, i).create()
            }
            sc.withIntent(i).startCommand(0, 1)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            services.remove(i.component?.className)?.destroy()
        }
        for (c in activities.filter { it.get().isFinishing }) {
            activities.remove(c)
            if (c in stopped) stopped.remove(c) else c.pause().stop()
            c.destroy()
            // The system closes the windows a destroyed activity left open, its dialogs among them.
            WindowManagerGlobal.getInstance().closeAll(c.get().activityToken, c.get().javaClass.name, "Activity")
        }
        activities.lastOrNull()?.takeIf { it in stopped }?.let { front(it) }
        // Android's permission dialog: the user allows what the app asks for.
        for (c in activities.toList()) {
            val r = shadowOf(c.get()).lastRequestedPermission ?: continue
            if (!answered.add(r)) continue
            sa.grantPermissions(*r.requestedPermissions)
            ReflectionHelpers.setField(c.get(), "mHasCurrentPermissionsRequest", false)
            c.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size))
        }
        activities.lastOrNull()?.let { if (!it.get().isFinishing) shadowOf(Looper.getMainLooper()).idle() }
    }

    /** Another activity comes over [c]: it pauses and stops, and comes back when that one goes. */
    private fun cover(c: ActivityController<out Activity>) { c.pause().stop(); stopped += c }

    /** Brings a covered activity back to the front: restarted and resumed. */
    private fun front(c: ActivityController<out Activity>) {
        if (stopped.remove(c)) c.restart().start().resume()
    }

    /** Every window on screen, bottom first: activities, then dialogs above them. */
    fun windows(): List<View> {
        val g = WindowManagerGlobal.getInstance()
        return g.viewRootNames.mapNotNull { g.getRootView(it) }.filter { it.isShown }
    }

    /** The text a user sees, window by window, in reading order. */
    fun screenText(): String = buildString {
        for (w in windows()) {
            val lines = shown(w).filterIsInstance<TextView>().mapNotNull { v ->
                (v.text?.toString()?.ifEmpty { v.hint?.toString() ?: "" } ?: "").trim().takeIf { it.isNotEmpty() }?.let { if (v is EditText) "[$it]" else it }
            }
            if (lines.isNotEmpty()) append(lines.joinToString("\n", postfix = "\n"))
        }
        // Toasts shown since the last look: they float over the windows for a moment.
        if (ShadowToast.shownToastCount() > toastsSeen) append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n')
        toastsSeen = ShadowToast.shownToastCount()
    }

    /** [v] and the views under it that show, in reading order. */
    private fun shown(v: View): List<View> = if (!v.isShown) emptyList() else
        listOf(v) + (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } }.orEmpty()

    /** The topmost shown view whose text or description holds [label], for a tap. */
    fun find(label: String): View? {
        for (w in windows().reversed()) {
            val all = shown(w)
            val exact = all.firstOrNull { textOf(it) == label }
            (exact ?: all.firstOrNull { textOf(it).contains(label) })?.let { return it }
        }
        return null
    }

    private fun textOf(v: View): String =
        ((v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() } ?: v.contentDescription?.toString() ?: "").trim()

    /** Taps the view showing [label] (or the nearest clickable view around it, or the list row it is in). */
    fun tap(label: String): Phone {
        var v: View? = find(label) ?: error("nothing on screen shows \"$label\"\n${screenText()}")
        while (v != null && !v.isClickable && v.parent !is AdapterView<*>) v = v.parent as? View
        val list = v?.parent as? AdapterView<*>
        // A list's row isn't clickable itself: a touch on it goes through the list's item click.
        if (v != null && list != null) list.getPositionForView(v).let { list.performItemClick(v, it, list.getItemIdAtPosition(it)) }
        else (v ?: error("\"$label\" can't be tapped")).performClick()
        return wait()
    }

    /** Taps the screen at pixel ([x], [y]) of its picture: the innermost tappable view there. */
    fun tapAt(x: Int, y: Int): Phone {
        fun hit(v: View): View? {
            if (!v.isShown) return null
            val r = android.graphics.Rect().also { v.getGlobalVisibleRect(it) }
            if (!r.contains(x, y)) return null
            if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) hit(v.getChildAt(i))?.let { return it }
            return v.takeIf { it.isClickable }
        }
        // The topmost window under the point takes the tap, as a dialog over the screen does.
        val w = windows().reversed().firstOrNull { android.graphics.Rect().also { r -> it.getGlobalVisibleRect(r) }.contains(x, y) }
        val v = w?.let { hit(it) } ?: error("nothing to tap at $x,$y")
        v.performClick()
        return wait()
    }

    /** Types [text] into the focused field while it is empty, else into the first empty field on top. */
    fun type(text: String): Phone {
        val fields = windows().reversed().flatMap { shown(it).filterIsInstance<EditText>() }
        val f = fields.firstOrNull { it.isFocused && it.text.isEmpty() } ?: fields.firstOrNull { it.text.isEmpty() }
            ?: fields.firstOrNull { it.isFocused } ?: fields.firstOrNull()
            ?: error("no field to type in\n${screenText()}")
        f.requestFocus()
        f.setText(text)
        return wait()
    }

    /** The user leaves the app for another one, then comes back to it. */
    fun away(): Phone {
        activities.lastOrNull()?.let { it.pause().stop(); it.restart().start().resume() }
        return wait()
    }

    /** Lets time pass until [ok] holds, for at most [seconds]. */
    fun until(seconds: Double = 20.0, ok: Phone.() -> Boolean): Phone {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (!ok()) { check(System.nanoTime() < end) { "timed out; the screen shows:\n${screenText()}" }; wait(0.2) }
        return this
    }

    /** The back key, pressed and let go on the top window. */
    fun back(): Phone {
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) windows().last().dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_BACK))
        return wait()
    }

    /** Draws every window onto one picture of the screen and writes it as a PNG. */
    fun shot(file: File): File {
        val ws = windows()
        val dm = app.resources.displayMetrics
        val bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        ws.forEachIndexed { i, w ->
            if (i > 0) c.drawColor(Color.argb(110, 0, 0, 0))
            val at = IntArray(2).also { w.getLocationOnScreen(it) }
            c.save(); c.translate(at[0].toFloat(), at[1].toFloat()); w.draw(c); c.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
