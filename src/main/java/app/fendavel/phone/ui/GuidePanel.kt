/*
 * Builds a two-row tab bar for a guide screen and keeps one section shown at a time. Sections
 * split into an "app" group (ids in APP_PARTS) and a "help" group (every other id). Both tab rows
 * call show(), which sets shown, remembers it as its group's last pick, notifies onShow, toggles
 * the outer containers and then runs paint(). paint() reads shown to color the tabs and to hide
 * section tabs outside the active group. find() maps an anchor prefix to its view and section
 * through anchors and partOf.
 *
 * Builds a guide panel of collapsible sections and a dialog of version changes. Each section()
 * call adds a header row and a hidden bullet card. It registers the card and its chevron in bodies
 * under a "part|title" key and lists that key under its part in inPart. Header clicks and open()
 * both go through toggle(), which shows one card, collapses the other cards of the same part, then
 * scrolls the nearest ScrollView so the header sits near the top. Set into before building a
 * section, because the key is fixed from it at build time.
 *
 * Builds the offline-translation section of the guide panel. A companion helper picks one of two
 * text variants by a boolean flag and hands its heading and paragraphs to the panel's section
 * call. The helper takes the panel explicitly, so the caller must pass the GuidePanel instance to
 * fill.
 */
package app.fendavel.phone.ui

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class GuidePanel(h: Host) : Panel(h) {

    private companion object {
        /** APP_PARTS = secciones de APP; el resto = AYUDA */
        val APP_PARTS = setOf("about", "support", "poll", "more")

        // Fills the offline translation section; Xbox remote play always needs internet,
        // so its variant only covers the offline package.
        private fun offlineSection(panel: GuidePanel, xbox: Boolean) {
            // The flag selects a variant; only one section is added per call.
            if (xbox) {
                panel.section(
                    "ترجمهٔ آفلاین (بستهٔ کامل)",
                    "نسخهٔ کامل آفلاین حدود ۴۶۰ هزار جمله دارد و حجم آن حدود ۵۰ مگابایت است.",
                    "این نسخه فقط یک بار روی گوشی دانلود می‌شود و ترجمه از خود گوشی می‌آید، برای همین فوری‌تر است و اینترنت کمتری می‌خواهد.",
                    "برای دانلود به این بخش بروید: «بازی» › «منبع ترجمه» › «ترجمهٔ آفلاین».",
                    "صبر کنید تا دانلود ۱۰۰٪ شود و «نسخهٔ کامل آفلاین ✓» بیاید.",
                    "بهتر است دانلود را با وای‌فای انجام دهید.",
                    "ایکس‌باکس خودش برای ریموت به اینترنت نیاز دارد؛ پس با ایکس‌باکس بازی بدون اینترنت ممکن نیست.",
                    "ولی ترجمه با بستهٔ آفلاین اینترنت نمی‌خواهد."
                )
                // Without this early return, the non-flag section below would also be added,
                // giving the panel two offline sections.
                return
            }
            // This is the default path when the flag is false. Its first string reads as a
            // heading. The rest is a longer set of steps: download the package, unplug the modem's
            // internet line, turn off mobile data, and stay on the Wi-Fi network that has no
            // internet.
            panel.section(
                "بدون اینترنت: ترجمهٔ آفلاین",
                "ترجمه بدون اینترنت هم کار می‌کند. کافی است نسخهٔ کامل آفلاین (حدود ۴۶۰ هزار جمله، حدود ۵۰ مگابایت) را یک بار روی گوشی دانلود کنید.",
                "۱) تا وقتی اینترنت دارید، با حساب گیمفا وارد شده باشید و قدم‌های ۱ تا ۵ (وصل کردن به PS5) را هم با اینترنت تمام کنید.",
                "حالا به این مسیر بروید: «بازی» › «منبع ترجمه» › «ترجمهٔ آفلاین». صبر کنید تا ۱۰۰٪ شود و «نسخهٔ کامل آفلاین ✓» بیاید.",
                "۲) از این به بعد ترجمه از خود گوشی می‌آید و اینترنت لازم نیست.",
                "اکانت آفلاین با مودم: سیم تلفن (یا کابل اینترنت) را از مودم بکشید.",
                "وای‌فای مودم روشن می‌ماند و PS5 و گوشی روی آن هستند، ولی هیچ‌کدام اینترنت ندارند؛ پس PS5 به اینترنت نمی‌رسد و ترجمه از بستهٔ آفلاین می‌آید.",
                "در این حالت اینترنت سیم‌کارت (Mobile data) گوشی را هم خاموش کنید؛ وگرنه اندروید ممکن است برنامه را از اینترنت سیم‌کارت ببرد و PS5 پیدا نشود.",
                "اگر گوشی گفت «این وای‌فای اینترنت ندارد»، «ماندن در این شبکه» (Stay connected / Keep) را بزنید.",
                "در سامسونگ: Settings › Connections › Wi-Fi › Intelligent Wi-Fi › «Switch to mobile data» را خاموش کنید.",
                "بدون مودم: بخش «بدون مودم: هات‌اسپات گوشی» را با اینترنت سیم‌کارت خاموش انجام دهید.",
                "بدون اینترنت: دوبله (صدا از سرور گیمفا است) و جمله‌هایی که در بسته نیستند نمی‌آیند؛ بقیه کار می‌کند.",
                "هر چند وقت یک بار با اینترنت برنامه را باز کنید تا برنامه و بسته به‌روز شوند."
            )
        }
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

    /**
     * Builds every part afresh: an outer container per tab (show() leaves only the shown one
     * visible) around the box that put() fills. The app parts get the views Shell hands in; the
     * help parts get sections: each screen's help text from MainActivity (one bullet a line), and
     * the offline and dub sections.
     */
    override fun refresh() {
        view.removeAllViews(); boxes.clear(); outer.clear(); bodies.clear(); inPart.clear(); anchors.clear(); partOf.clear()
        for (id in parts.keys) {
            val box = k.column().apply { if (id !in APP_PARTS) setPadding(k.dp(16), k.dp(4), k.dp(16), k.dp(16)) }
            boxes[id] = box
            outer[id] = k.column(box).also { add(it) }
        }
        part("about"); aboutView?.let(::put)
        put(k.link("تغییرات نسخه‌های مختلف") { showChanges() })
        part("support"); supportView?.let(::put)
        part("poll"); pollView?.let(::put)
        part("more"); moreView?.let(::put)
        val help = (h as? MainActivity)?.HELP ?: emptyMap()
        fun from(title: String, id: String) { help[id]?.let { section(title, *it.split("\n").toTypedArray()) } }
        part("ps5"); from("وصل کردن کنسول", "source"); from("شروع ترجمه", "play"); offlineSection(this, false)
        part("xbox"); from("وصل کردن کنسول", "source"); from("شروع ترجمه", "play"); offlineSection(this, true)
        part("tv"); from("تلویزیون: چطور کار می‌کند", "show")
        part("faq"); dub(); from("منبع ترجمه", "trsource"); from("ظاهر زیرنویس", "looks"); from("پروفایل بازی", "profile")
        from("ناحیه‌های خواندن", "areas"); from("ترجمهٔ همهٔ تصویر", "snapshot"); from("مترجم", "translator")
        show(shown)
    }

    /**
     * Adds one section through section(), with the first string as its title and the rest as
     * bullet lines, filed under the part currently in into.
     */
    private fun dub() {
        section(
            "\u062f\u0648\u0628\u0644\u0647\u0654 \u0641\u0627\u0631\u0633\u06cc",
            "\u06cc\u06a9\u06cc \u0627\u0632 \u062d\u0627\u0644\u062a\u200c\u0647\u0627\u06cc \u00ab\u0641\u0642\u0637 \u062f\u0648\u0628\u0644\u0647 \u0641\u0627\u0631\u0633\u06cc\u00bb \u06cc\u0627 \u00ab\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u0648 \u062f\u0648\u0628\u0644\u0647\u00bb \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f.",
            "\u062f\u0631 \u0627\u06cc\u0646 \u062d\u0627\u0644\u062a\u060c \u062c\u0645\u0644\u0647\u0654 \u0641\u0627\u0631\u0633\u06cc \u0627\u0632 \u06af\u0648\u0634\u06cc \u0634\u0645\u0627 \u067e\u062e\u0634 \u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u062a\u0635\u0648\u06cc\u0631 \u0628\u0627\u0632\u06cc \u0647\u0645\u0686\u0646\u0627\u0646 \u0631\u0648\u06cc \u062a\u0644\u0648\u06cc\u0632\u06cc\u0648\u0646 \u0645\u06cc\u200c\u0645\u0627\u0646\u062f.",
            "\u062e\u06cc\u0644\u06cc \u0645\u0647\u0645: \u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a GTA VI\u060c \u0639\u0644\u0627\u0648\u0647 \u0628\u0631 \u0632\u06cc\u0631\u0646\u0648\u06cc\u0633\u060c \u0628\u0627\u06cc\u062f \u06af\u0632\u06cc\u0646\u0647\u0654 \u00ab\u0646\u0645\u0627\u06cc\u0634 \u0646\u0627\u0645 \u06af\u0648\u06cc\u0646\u062f\u0647\u00bb (Speaker Names) \u0631\u0627 \u0647\u0645 \u0631\u0648\u0634\u0646 \u06a9\u0646\u06cc\u062f.",
            "\u062f\u0648\u0628\u0644\u0647 \u0641\u0642\u0637 \u0628\u0631\u0627\u06cc \u062c\u0645\u0644\u0647\u200c\u0647\u0627\u06cc\u06cc \u067e\u062e\u0634 \u0645\u06cc\u200c\u0634\u0648\u062f \u06a9\u0647 \u0646\u0627\u0645 \u06af\u0648\u06cc\u0646\u062f\u0647 \u062f\u0627\u0631\u0646\u062f\u060c \u062a\u0627 \u0635\u062f\u0627\u06cc \u0647\u0631 \u0634\u062e\u0635\u06cc\u062a \u0647\u0645\u06cc\u0634\u0647 \u062b\u0627\u0628\u062a \u0628\u0645\u0627\u0646\u062f. \u0628\u062f\u0648\u0646 \u0646\u0627\u0645 \u06af\u0648\u06cc\u0646\u062f\u0647\u060c \u062f\u0648\u0628\u0644\u0647 \u067e\u062e\u0634 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.",
            "\u0628\u0647\u062a\u0631 \u0627\u0633\u062a \u06cc\u06a9 \u0647\u062f\u0641\u0648\u0646 \u0633\u06cc\u0645\u06cc \u06cc\u0627 \u0628\u0644\u0648\u062a\u0648\u062b \u0628\u0647 \u06af\u0648\u0634\u06cc \u0648\u0635\u0644 \u06a9\u0646\u06cc\u062f.",
            "\u062f\u0631 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a GTA VI \u0635\u062f\u0627\u06cc \u062f\u06cc\u0627\u0644\u0648\u06af\u200c\u0647\u0627 (Dialogue) \u0631\u0627 \u06a9\u0645 \u06a9\u0646\u06cc\u062f \u062a\u0627 \u0635\u062f\u0627\u06cc \u0641\u0627\u0631\u0633\u06cc \u0648 \u0627\u0646\u06af\u0644\u06cc\u0633\u06cc \u0631\u0648\u06cc \u0647\u0645 \u0646\u06cc\u0641\u062a\u0646\u062f.",
            "\u0644\u0648\u0633\u06cc\u0627 \u0648 \u062c\u06cc\u0633\u0648\u0646 \u0647\u0631\u06a9\u062f\u0627\u0645 \u0635\u062f\u0627\u06cc \u0645\u062e\u0635\u0648\u0635 \u062e\u0648\u062f\u0634\u0627\u0646 \u0631\u0627 \u062f\u0627\u0631\u0646\u062f \u0648 \u0628\u0642\u06cc\u0647\u0654 \u0634\u062e\u0635\u06cc\u062a\u200c\u0647\u0627 \u0647\u0645 \u0635\u062f\u0627\u06cc\u06cc \u062c\u062f\u0627 \u0648 \u0645\u062a\u0641\u0627\u0648\u062a \u0627\u0632 \u0627\u06cc\u0646 \u062f\u0648 \u062f\u0627\u0631\u0646\u062f.",
            "\u0647\u0631 \u062c\u0645\u0644\u0647 \u0641\u0642\u0637 \u06cc\u06a9 \u0628\u0627\u0631 \u0633\u0627\u062e\u062a\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u0628\u0631\u0627\u06cc \u0647\u0645\u0647 \u0630\u062e\u06cc\u0631\u0647 \u0645\u06cc\u200c\u0645\u0627\u0646\u062f.",
            "\u0627\u06af\u0631 \u062c\u0645\u0644\u0647\u200c\u0627\u06cc \u0628\u0631\u0627\u06cc \u0627\u0648\u0644\u06cc\u0646 \u0628\u0627\u0631 \u062a\u0648\u0633\u0637 \u06a9\u0633\u06cc \u062f\u06cc\u062f\u0647 \u0634\u0648\u062f \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u06cc\u200c\u0635\u062f\u0627 \u0628\u0645\u0627\u0646\u062f\u060c \u0627\u0645\u0627 \u062f\u0641\u0639\u0647\u0654 \u0628\u0639\u062f \u0635\u062f\u0627 \u062e\u0648\u0627\u0647\u062f \u062f\u0627\u0634\u062a.",
            "\u0646\u0648\u0634\u062a\u0647\u200c\u0647\u0627\u06cc \u06a9\u0648\u062a\u0627\u0647 \u0648 \u062c\u0645\u0644\u0647\u200c\u0647\u0627\u06cc \u0645\u0646\u0648 \u062f\u0648\u0628\u0644\u0647 \u0646\u0645\u06cc\u200c\u0634\u0648\u0646\u062f\u061b \u062f\u0648\u0628\u0644\u0647 \u0641\u0642\u0637 \u0645\u062e\u0635\u0648\u0635 \u062f\u06cc\u0627\u0644\u0648\u06af\u200c\u0647\u0627 \u0627\u0633\u062a.",
            "\u0628\u0631\u0627\u06cc \u0627\u06cc\u0646\u06a9\u0647 \u0645\u0637\u0645\u0626\u0646 \u0634\u0648\u06cc\u062f \u062f\u0648\u0628\u0644\u0647 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u06a9\u0627\u0631 \u0645\u06cc\u200c\u06a9\u0646\u062f\u060c \u0646\u06cc\u0627\u0632\u06cc \u0628\u0647 \u067e\u0644\u06cc\u200c\u0627\u0633\u062a\u06cc\u0634\u0646 \u0646\u06cc\u0633\u062a\u061b \u062f\u0631 \u0628\u062e\u0634 \u062a\u0631\u062c\u0645\u0647 \u062f\u06a9\u0645\u0647\u0654 \u00ab\u0627\u0645\u062a\u062d\u0627\u0646 \u062f\u0648\u0628\u0644\u0647\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f \u062a\u0627 \u0633\u0647 \u062c\u0645\u0644\u0647\u0654 \u0646\u0645\u0648\u0646\u0647 \u067e\u062e\u0634 \u0634\u0648\u062f."
        )
    }

    // a dialog listing every version's changes, the installed one marked
    private fun showChanges() {
        val column = k.column()
        val title = k.text(
            "\u062a\u063a\u06cc\u06cc\u0631\u0627\u062a \u0646\u0633\u062e\u0647\u200c\u0647\u0627\u06cc \u0645\u062e\u062a\u0644\u0641",
            k.base + 1.0f, k.text, k.heavy
        )
        title.gravity = Gravity.CENTER
        column.addView(title)
        // Changes.list is walked in its own order; each entry is destructured into a version
        // string and its note lines and becomes one card below the centred title.
        val installed = h.act.packageManager.getPackageInfo(h.act.packageName, 0).versionName
        for ((version, notes) in Changes.list) {
            // Only an entry whose version string equals the installed version name exactly gets
            // the suffix on its heading; if none matches, no card is marked.
            val current = version == installed
            val heading = k.text(
                "\u0646\u0633\u062e\u0647\u0654 " + version + (if (current) " (\u0646\u0633\u062e\u0647\u0654 \u0634\u0645\u0627)" else ""),
                k.base - 0.5f, k.text, k.bold
            )
            // Notes are joined one per line, each with a bullet prefix; an empty notes list gives
            // an empty body under the heading.
            val body = k.muted(notes.joinToString("\n") { "\u2022 $it" }, true)
            body.setLineSpacing(0.0f, 1.3f)
            body.setPadding(0, k.dp(4), 0, 0)
            val card = k.card(14, heading, body)
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each card spans the column width and
            // wraps its height.
            val params = LinearLayout.LayoutParams(-1, -2)
            params.topMargin = k.dp(8)
            column.addView(card, params)
        }
        // Declared before the button so the close lambda can capture it; it stays null until
        // k.dialog returns, and the safe call makes an earlier click do nothing.
        var dialog: Dialog? = null
        val close = k.button("\u0628\u0633\u062a\u0646", true) { dialog?.dismiss() }
        val closeParams = LinearLayout.LayoutParams(-1, -2)
        closeParams.topMargin = k.dp(12)
        close.layoutParams = closeParams
        column.addView(close)
        // The column is wrapped in a ScrollView so a long change list scrolls inside the
        // fixed-size window.
        val scroll = ScrollView(h.act)
        scroll.addView(k.card(18, column))
        dialog = k.dialog(scroll)
        // Sizes the window after creation to 92% of the display width and 85% of its height,
        // truncated by toInt: a 1080 by 2400 pixel display gives 993 by 2040.
        dialog?.window?.setLayout(
            (h.act.resources.displayMetrics.widthPixels * 0.92).toInt(),
            (h.act.resources.displayMetrics.heightPixels * 0.85).toInt()
        )
        dialog?.show()
    }

    // expands the first section whose title starts with prefix, preferring the shown part
    fun open(prefix: String) {
        // An empty prefix would match every key, so it returns instead of opening an arbitrary
        // section.
        if (prefix.isEmpty()) return
        // The first pass matches only titles in the shown part; the second matches the text after
        // the first '|' in any part. With shown "about", prefix "Sup" hits "about|Support" before
        // "more|Super". Within one pass, the winner among several matches follows HashMap
        // iteration order, not build order. With no match, nothing happens.
        val key = bodies.keys.firstOrNull { it.startsWith("$shown|$prefix") }
            ?: bodies.keys.firstOrNull { it.substringAfter('|').startsWith(prefix) }
            ?: return
        // Forces open instead of flipping, so calling open() on an expanded section keeps it
        // expanded and still scrolls to it.
        toggle(key, true)
    }

    /**
     * A null want flips the current state; true or false forces it. A key missing from bodies is
     * ignored.
     */
    private fun toggle(key: String, want: Boolean? = null) {
        val (body, chevron) = bodies[key] ?: return
        val open = want ?: (body.visibility != View.VISIBLE)
        if (open) {
            // Opening collapses every other key listed for the same part (the text before the
            // first '|'), so at most one card per part stays expanded; other parts are untouched.
            for (other in inPart[key.substringBefore('|')] ?: ArrayList()) {
                if (other == key) continue
                val (otherBody, otherChevron) = bodies[other] ?: continue
                otherBody.visibility = View.GONE
                otherChevron.text = "\u25be"
            }
        }
        body.visibility = if (open) View.VISIBLE else View.GONE
        chevron.text = if (open) "\u25b4" else "\u25be"
        if (open) {
            val group = body.parent as? ViewGroup
            if (group != null) {
                // Relies on the header sitting directly before its body in the same parent. If the
                // body is not in the group, indexOfChild gives -1, getChildAt(-2) returns null,
                // and the scroll is skipped.
                val header = group.getChildAt(group.indexOfChild(body) - 1)
                if (header != null) {
                    // scroll the enclosing ScrollView so the opened section's header sits near the top
                    body.post {
                        // Runs after the visibility change has been laid out, so the tops read
                        // below are current; without a ScrollView ancestor the post returns and
                        // nothing scrolls.
                        var scroller = header.parent as? View
                        while (scroller != null && scroller !is ScrollView) {
                            scroller = scroller.parent as? View
                        }
                        val scroll = scroller as? ScrollView ?: return@post
                        // Sums each view's top up the parent chain to the ScrollView, giving the
                        // header's offset in the scroll content; a header at top 300 inside a
                        // column at top 40 gives 340.
                        var top = 0
                        var v: View? = header
                        while (v != null && v !== scroll) {
                            top += v.top
                            v = v.parent as? View
                        }
                        // Leaves a small gap above the header and clamps at 0, so a header near
                        // the start never asks for a negative scroll.
                        scroll.smoothScrollTo(0, maxOf(0, top - k.dp(8)))
                    }
                }
            }
        }
    }

    // a collapsible section: a header row with a chevron, and a hidden card of bullet lines
    private fun section(title: String, vararg lines: String) {
        // The chevron is kept with the card in bodies so toggle() can swap its glyph.
        val chevron = k.text("\u25be", k.base + 2.0f, k.muted, k.bold)
        val header = LinearLayout(h.act)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.background = k.round(k.panel, 14, k.line, 1)
        header.setPadding(k.dp(14), k.dp(12), k.dp(14), k.dp(12))
        // Zero width with weight 1 lets the title take all space the chevron leaves, keeping the
        // chevron at the row's end.
        header.addView(k.text(title, k.base, k.text, k.bold), LinearLayout.LayoutParams(0, -2, 1.0f))
        header.addView(chevron, LinearLayout.LayoutParams(-2, -2))
        val params = LinearLayout.LayoutParams(-1, -2)
        params.topMargin = k.dp(8)
        header.layoutParams = params
        // Fixed from into at this moment, so the section stays in that part even if into changes
        // later.
        val key = "$into|$title"
        header.setOnClickListener { toggle(key) }
        // For a repeated title, putIfAbsent keeps the first header and part, while bodies keeps
        // the latest card under the same key and inPart lists the key a second time.
        anchors.putIfAbsent(title, header)
        partOf.putIfAbsent(title, into)
        inPart.getOrPut(into) { ArrayList() }.add(key)
        // The header is put immediately before its body; toggle() expects the header as the body's
        // previous sibling in the same parent.
        put(header)
        val column = k.column()
        for (line in lines) {
            val row = k.text("\u2022  $line", k.base - 0.5f, k.text)
            row.setLineSpacing(0.0f, 1.35f)
            row.setPadding(0, k.dp(4), 0, k.dp(4))
            column.addView(row, LinearLayout.LayoutParams(-1, -2))
        }
        val body = k.card(14, column)
        // Starts collapsed, matching the collapsed chevron glyph, so a click with no want opens it
        // the first time.
        body.visibility = View.GONE
        bodies[key] = body to chevron
        put(body)
    }
}
