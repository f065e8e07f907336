/*
 * Holds the read-area names, the lists of pages and areas that start off, and lookups into Schema
 * for content groups and switches. readerField builds a picker for a set of keys. It seeds the
 * picker from the first key's saved reader and writes each choice to every key under cfg.c's
 * "readers" object, then marks that section touched.
 */
package app.fendavel.phone.ui

import android.view.View

import org.json.JSONObject

// Persian names of the read areas.
internal val AREA_FA = mapOf(
    "subtitles" to "\u0632\u06cc\u0631\u0646\u0648\u06cc\u0633 \u0628\u0627\u0632\u06cc",
    "help" to "\u06a9\u0627\u062f\u0631 \u0631\u0627\u0647\u0646\u0645\u0627\u06cc \u0628\u0627\u0632\u06cc (\u0628\u0627\u0644\u0627 \u0686\u067e)",
    "instructions" to "\u0647\u062f\u0641 \u0645\u0623\u0645\u0648\u0631\u06cc\u062a (\u0632\u06cc\u0631 \u0632\u06cc\u0631\u0646\u0648\u06cc\u0633)",
    "mission_card" to "\u06a9\u0627\u0631\u062a \u0645\u0623\u0645\u0648\u0631\u06cc\u062a (\u0646\u0642\u0634\u0647 \u0648 \u062f\u0648\u0631\u0628\u06cc\u0646)",
    "phone" to "\u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u06af\u0648\u0634\u06cc (\u067e\u06cc\u0627\u0645\u06a9)",
    "notices" to "\u062e\u0628\u0631 \u067e\u06cc\u0627\u0645\u200c\u0647\u0627 (\u067e\u0627\u06cc\u06cc\u0646 \u0631\u0627\u0633\u062a)",
    "car_card" to "\u06a9\u0627\u0631\u062a \u0645\u0627\u0634\u06cc\u0646 (\u067e\u0627\u06cc\u06cc\u0646 \u0631\u0627\u0633\u062a)",
)

internal val OFF_AREAS = setOf("notices")

private val OFF_GROUPS = setOf("menus")

internal val OFF_SWITCHES = setOf("game_notices")

/**
 * Pages listed here are never counted as switched off by offSwitch.
 */
val MAP_PAGES = listOf("pause_map", "pause_map_index", "pause_map_box", "pause_map_buttons", "pause_brief")

// True for a page in an off-listed group or switch list; map pages never are.
internal fun offSwitch(g: JSONObject): Boolean {
    val id = g.optString("id")
    // Map pages are exempt even when their group is "menus".
    if (id in MAP_PAGES) return false
    // For example, {"id":"x","group":"menus"} gives true, while {"id":"pause_map","group":"menus"}
    // gives false.
    return g.optString("group") in OFF_GROUPS || id in OFF_SWITCHES
}

/**
 * Gives (id, title) pairs in the schema's own order.
 */
internal fun contentGroups(): List<Pair<String, String>> =
    Schema.list("content_groups").map { it.optString("id") to it.optString("title") }

internal fun contentText(id: String): JSONObject? =
    Schema.obj("content_switches").optJSONObject(id)

// A picker for the reader of the given keys. The first key decides the
// shown choice: its saved reader, else "paddle" if listed by default,
// else "system". Null when the schema has no readers or no keys are given.
fun readerField(k: Kit, cfg: Cfg, keys: List<String>): View? {
    val readers = Schema.readers ?: return null
    if (keys.isEmpty()) return null
    val paddle = readers.optJSONArray("paddle_by_default")
        ?.let { a -> (0 until a.length()).map { a.optString(it) } }
        ?: emptyList()
    val saved = cfg.c.optJSONObject("readers")?.optString(keys[0])
    // An empty saved value counts as unset. With no saved value, a first key listed in
    // paddle_by_default shows "paddle"; any other key shows "system".
    val cur = saved?.takeIf { it.isNotEmpty() } ?: if (keys[0] in paddle) "paddle" else "system"
    return k.field(T(readers.optString("label")), k.select(Schema.options(readers.optJSONArray("options")), cur) { v ->
        val o = cfg.c.optJSONObject("readers") ?: JSONObject().also { cfg.c.put("readers", it) }
        // Every key gets the same choice, so the keys stay in step even though only the first key
        // is read back.
        for (key in keys) o.put(key, v)
        cfg.touched("readers")
    })
}
