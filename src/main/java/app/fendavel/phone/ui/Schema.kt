/*
 * Turns the Android settings schema into plain Kotlin lists of item objects, option pairs and
 * strings. All readers share one JSONObject that is parsed on first use. items finds a section by
 * id, and item narrows that result to a single key. holds tests condition arrays against values
 * that the caller supplies. A missing array or object gives an empty result, so only item and
 * readers can return null.
 */
package app.fendavel.phone.ui

import app.fendavel.core.settingsSchema
import org.json.JSONArray
import org.json.JSONObject

/** Reads the settings schema returned by `settingsSchema("android")`; a schema that fails to parse reads
 *  as empty. This file holds no setting definitions of its own, only readers of that schema.
 *  The JSON is parsed once, lazily, rather than per getter. */
object Schema {
    private val json: JSONObject by lazy {
        // Catching Throwable also covers failures thrown by settingsSchema itself, not only JSON
        // parse errors.
        try { JSONObject(settingsSchema("android")) } catch (e: Throwable) { JSONObject() }
    }

    fun items(section: String): List<JSONObject> {
        val secs = json.optJSONArray("sections") ?: return emptyList()
        for (i in 0 until secs.length()) {
            val s = secs.getJSONObject(i)
            // The first section with a matching id wins. A matching section with no items array
            // gives an empty list.
            if (s.optString("id") == section) return s.optJSONArray("items").objects()
        }
        return emptyList()
    }

    /**
     * Scans the section again on every call; if two items share a key, the first one is returned.
     */
    fun item(section: String, key: String): JSONObject? = items(section).find { it.optString("key") == key }

    /** A named array of the schema → its objects. */
    fun list(name: String): List<JSONObject> = json.optJSONArray(name).objects()

    /** A named array of the schema → [(value, label)]. */
    fun options(name: String): List<Pair<String, String>> = options(json.optJSONArray(name))

    /**
     * Values pass through Kotlin toString, so a numeric value 2 becomes "2" and a missing value
     * becomes "null".
     */
    fun options(a: JSONArray?): List<Pair<String, String>> =
        a.objects().map { it.opt("value").toString() to T(it.optString("label")) }

    /** A named object of the schema, or an empty one. */
    fun obj(name: String): JSONObject = json.optJSONObject(name) ?: JSONObject()

    /** The `readers` object, or null when absent. */
    val readers: JSONObject? get() = json.optJSONObject("readers")

    /** A named array of the schema → its entries as strings. */
    fun strings(name: String): List<String> =
        json.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()

    /** Whether an item/engine is visible or enabled for a conf map, per a `when` / `enabled_when` clause:
     *  every condition's key, rendered as a string, must be one of the listed values. `get` reads a key from
     *  the conf being judged. */
    fun holds(conds: JSONArray?, get: (String) -> Any?): Boolean =
        conds == null || conds.objects().all { c ->
            val v = get(c.optString("key")).toString()
            // A condition with no "in" array passes. A null value from get compares as the string
            // "null".
            val arr = c.optJSONArray("in") ?: return@all true
            (0 until arr.length()).any { arr.get(it).toString() == v }
        }

    /**
     * Falls back to the id only when no engine has that id; a matching engine with no name gives
     * T("").
     */
    fun engineName(id: String): String = list("engines").firstOrNull { it.optString("id") == id }?.optString("name")?.let { T(it) } ?: id

    /**
     * Entries that are not objects are dropped, so indices in the result need not match the
     * array's.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map { optJSONObject(it) }.filterNotNull()
}
