/*
 * Builds a two-row tab bar for a guide screen and keeps one section shown at a time. Sections
 * split into an "app" group (ids in APP_PARTS) and a "help" group (every other id). Both tab rows
 * call show(), which sets shown, remembers it as its group's last pick, notifies onShow, toggles
 * the outer containers and then runs paint(). paint() reads shown to color the tabs and to hide
 * section tabs outside the active group. find() maps an anchor prefix to its view and section
 * through anchors and partOf.
 */
package app.fendavel.phone.ui

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class GuidePanel(h: Host) : Panel(h) {

    private companion object {
        /** APP_PARTS = secciones de APP; el resto = AYUDA */
        val APP_PARTS = setOf("about", "support", "poll", "more")
    }

    var aboutView: View? = null
    var supportView: View? = null
    var moreView: View? = null
    var pollView: View? = null

    /**
     * Last section picked in each group, so a group tab can reopen it. They start at "ps5" and
     * "about".
     */
    private var lastHelp = "ps5"
    private var lastApp = "about"
    private val bodies   = HashMap<String, Pair<View, TextView>>()
    private val inPart   = HashMap<String, ArrayList<String>>()
    /**
     * Section that put() adds views into. It changes only through part(), so part() must run
     * before the views of each section are added.
     */
    private var into     = "ps5"                                     // parte en curso
    /**
     * Insertion order matters, because find() returns the first key that matches.
     */
    val anchors = LinkedHashMap<String, View>()                     // ancla → vista
    /** anchor → id de su parte */
    private val partOf  = HashMap<String, String>()
    /** id → etiqueta. Orden = orden de las pestañas. */
    val parts = linkedMapOf(
        "about" to "اطلاعات", "support" to "پشتیبانی", "poll" to "نظرسنجی",
        "more" to "سایر", "ps5" to "PS5", "xbox" to "Xbox", "tv" to "TV",
        "faq" to "سؤال\u200cها")
    /** id → contenedor del cuerpo de la parte */
    private val boxes = HashMap<String, LinearLayout>()
    /** id → contenedor exterior de la parte. SÓLO se muestra el activo. */
    private val outer  = HashMap<String, LinearLayout>()
    /** grupo → etiqueta */
    private val groups = linkedMapOf(
        "app" to "درباره برنامه", "help" to "راهنما")
    private val groupTabs = HashMap<String, TextView>()
    private val tabs = HashMap<String, TextView>()

    /** El grupo al que pertenece una sección. */
    private fun groupOf(id: String) = if (id in APP_PARTS) "app" else "help"

    /** shown = la SECCIÓN visible */
    var shown = "about"
        private set

    /** Barra de PESTAÑAS: una fila de grupos y una fila de partes. Tocar una
        pestaña muestra su parte y avisa a `picked`. */
    fun strip(picked: () -> Unit): View {
        // paint() runs only after both rows are filled, so the tabs start in the state of shown. A
        // second strip() call overwrites the entries in groupTabs and tabs, so only the newest bar
        // is repainted.
        return LinearLayout(h.act).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(k.bg)
            setPadding(k.dp(12), k.dp(8), k.dp(12), k.dp(6))
            // Fila de GRUPO
            addView(LinearLayout(h.act).apply { orientation = LinearLayout.HORIZONTAL
                // In RTL the first map entry sits at the right edge.
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                for ((g, lbl) in groups) {
                    val b = k.text(lbl, k.base, k.muted, k.heavy).apply {
                        gravity = Gravity.CENTER
                        setPadding(k.dp(6), k.dp(10), k.dp(6), k.dp(10))
                        // Tapping the active group keeps the current section but still calls
                        // picked. Switching groups reopens that group's last section. For example,
                        // from "faq", tapping "app" shows lastApp, which is "about" by default.
                        setOnClickListener { if (groupOf(shown) != g) show(if (g == "app") lastApp else lastHelp); picked() }
                    }
                    groupTabs[g] = b
                    // Width 0 with weight 1 gives every tab an equal share of the row. -2 is
                    // WRAP_CONTENT.
                    addView(b, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        marginStart = k.dp(3); marginEnd = k.dp(3)
                    })
                }
            }, LinearLayout.LayoutParams(-1, -2))
            // Fila de PARTES
            addView(LinearLayout(h.act).apply { orientation = LinearLayout.HORIZONTAL
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                for ((id, p) in parts) {
                    val b = k.text(p, k.base - 1.5f, k.muted, k.bold).apply {
                        gravity = Gravity.CENTER; setPadding(k.dp(4), k.dp(7), k.dp(4), k.dp(7))
                        setOnClickListener { show(id); picked() }
                    }
                    tabs[id] = b
                    addView(b, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        marginStart = k.dp(3); marginEnd = k.dp(3)
                    })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = k.dp(6)
            }); paint()
        }
    }

    /** Pinta el estado de las pestañas (rojo = elegida). Además MUESTRA SOLO las
        partes del grupo elegido. */
    private fun paint() {
        val g = groupOf(shown)
        for ((gid, gb) in groupTabs) {
            val on = gid == g; gb.setTextColor(if (on) Color.WHITE else k.text)
            gb.background = if (on) k.round(Shell.RED, 12) else k.round(k.panel, 12, k.line)
        }
        for ((id, tab) in tabs) {
            val on = id == shown
            // For example, with shown = "tv" the group is "help", so the about, support, poll and
            // more tabs are GONE.
            tab.visibility = if (groupOf(id) == g) View.VISIBLE else View.GONE
            tab.setTextColor(if (on) Shell.RED else k.text)
            tab.background = if (on) k.round(k.panel, 10, Shell.RED, 2) else k.round(k.bg, 10, k.line)
        }
    }

    /** Muestra SOLO la parte pedida y oculta las demás. Inválido → about */
    fun show(id: String) {
        // An unknown id falls back to "about", so it also resets lastApp.
        val target = if (parts.containsKey(id)) id else "about"
        shown = target; if (groupOf(target) == "app") lastApp = target else lastHelp = target
        // Fires on every call, even when the section is unchanged. It also fires before the
        // containers switch visibility.
        onShow?.invoke(shown)
        // Only sections registered in outer are toggled. A section with no entry there is never
        // hidden or shown here.
        for ((pid, vert) in outer) vert.visibility = if (pid == shown) View.VISIBLE else View.GONE
        paint()
    }

    /** Se avisa con el id de la parte mostrada. */
    var onShow: ((String) -> Unit)? = null

    /** Primer anchor que empieza con `prefix`, junto al id de su parte. */
    fun find(prefix: String): Pair<String, View>? {
        // An empty prefix would match every key, so it is rejected.
        if (prefix.isEmpty()) return null
        val entry = anchors.entries.firstOrNull { it.key.startsWith(prefix) } ?: return null
        // An anchor with no partOf entry is reported as section "ps5".
        return Pair(partOf[entry.key] ?: "ps5", entry.value)
    }

    /** Lo próximo que se agrega cae DENTRO de la parte `id` */
    private fun part(id: String) { into = id }

    /** Agrega la vista al cuerpo de la parte en curso. */
    private fun put(v: View) {
        // If no box is registered for into, the view is not added anywhere.
        boxes[into]?.addView(v)
    }

}
