/*
 * Builds the rows of a font picker and resolves a chosen name to a bundled Typeface. Bundled
 * entries are re-read from the schema's "fonts" list on every call. The core's font names are
 * fetched once, lazily, and become an empty list if that call throws. options puts bundled fonts
 * first, then core names that are not already bundled.
 */
package app.fendavel.phone.ui

import android.graphics.Typeface
import app.fendavel.phone.App
import org.json.JSONObject

/**
 * Font choices: the fonts bundled with the app (from the schema) plus the names the core knows.
 */
object Fonts {
    private val core: List<String> by lazy {
        try { App.core.fontList() } catch (e: Exception) { emptyList() }
    }

    private fun bundled(): List<JSONObject> = Schema.list("fonts")

    /** Options for a settings picker: "" = default, a group header, the bundled ones (described in the current UI language),
        then everything else the core knows. `withDefault` = null omits the "default" row. */
    fun options(withDefault: String?): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        if (withDefault != null) out.add("" to withDefault)
        out.add("\u0000group:bundled" to T("Included with the app"))
        // Each bundled row's label is the font name plus its note, with the note passed through T.
        bundled().forEach { out.add(it.optString("name") to "${it.optString("name")} — ${T(it.optString("note"))}") }
        // Duplicates are dropped by exact name match against the bundled list.
        core.forEach { if (bundled().none { b -> b.optString("name") == it }) out.add(it to it) }
        return out
    }

    /** Typeface for this selection from a matching bundled font file; null if there is none. */
    fun face(k: Kit, name: String): Typeface? {
        if (name.isEmpty()) return null
        // Matching works by prefix in either direction and the first hit wins. For example, a
        // selection "X Bold" matches a bundled "X". An entry with an empty "file" gives null.
        bundled().firstOrNull { name.startsWith(it.optString("name")) || it.optString("name").startsWith(name) }
            ?.let { j -> j.optString("file").takeIf { it.isNotEmpty() }?.let { return k.font(it) } }
        return null
    }
}
