/*
 * Builds Android views from schema items and fills a Panel with one section of them. configItems
 * reads the section from Schema, drops items whose when clause fails, builds each view through
 * item, and greys it out when enabled_when fails. item picks a widget by kind and reports every
 * edit through the set callback, so the caller decides where values are stored. Both clauses and
 * widgets read the stored value first and the schema default second.
 */
@file:JvmName("SchemaKt")

package app.fendavel.phone.ui

import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** Render one schema item. Kinds: text / password / textarea / check / select / slider (size + range) /
 *  color; any other kind yields an empty view. Reads/writes through [get]/[set] so the caller decides where
 *  a value lands. */
fun Kit.item(i: JSONObject, get: (String) -> Any?, set: (String, Any) -> Unit): View {
    val key = i.optString("key")
    val label = T(i.optString("label"))
    val help = i.optString("help").takeIf { it.isNotEmpty() }?.let { T(it) }
    // An absent value, JSON null or empty string falls back to the default, so a cleared text
    // value shows as the default.
    val raw = get(key)?.takeIf { it != JSONObject.NULL && it != "" } ?: i.opt("default")

    return when (i.optString("kind")) {
        "check" -> {
            // Only a Boolean true checks the box; a stored string "true" leaves it unchecked.
            val chk = check(label, raw == true) { set(key, it) }
            if (help != null) column(chk, muted(help, true)) else chk
        }
        "select" -> {
            val optsArr = i.optJSONArray("options") ?: JSONArray()
            val sel = select(Schema.options(optsArr), raw.toString()) {
                set(key, optsArr.let { a -> (0 until a.length()).map { x -> a.getJSONObject(x).opt("value") }.find { v -> v.toString() == it } ?: it })
            }
            field(label, sel, help)
        }
        "color" -> field(label, colorPick(raw as? String ?: "#ffffff") { set(key, it) }, help)
        "size", "range" -> {
            val min = i.optDouble("min", 0.0)
            val max = i.optDouble("max", 1.0).toFloat()
            // A whole step and minimum make the slider show and store whole numbers.
            val step = i.optDouble("step", 1.0)
            // Example: min 1, step 1 stores Math.round(3.0f) = 3 as an Int. Min 0, step 0.5 is not
            // whole, so 0.456 is shown as "0.46" and stored as round(45.6f)/100.0 = 0.46.
            val integer = (step % 1.0 == 0.0) && (min % 1.0 == 0.0)
            val unit = i.optString("unit").let { if (it.isNotEmpty()) " $it" else "" }
            // A raw value that is not a Number, such as a string, starts the slider at min.
            val sl = slider(min.toFloat(), max, step.toFloat(), (raw as? Number)?.toFloat() ?: min.toFloat(), { v ->
                (if (integer) java.lang.Math.round(v).toString() else String.format(Locale.ROOT, "%.2f", v)) + unit
            }) { set(key, if (integer) java.lang.Math.round(it) else (java.lang.Math.round(it * 100f) / 100.0)) }
            field(label, sl, help)
        }
        "text", "password" -> {
            // The password flag comes from kind; both kinds store the trimmed text.
            val input = input((raw as? String) ?: "", i.optString("placeholder"), i.optString("kind") == "password", trim = true) { set(key, it.trim()) }
            field(label, input, help)
        }
        "textarea" -> {
            val input = input((raw as? String) ?: "") { set(key, it.trim()) }.apply {
                isSingleLine = false; minLines = 3; maxLines = 8; gravity = Gravity.TOP or Gravity.START
                setInputType(android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                // Only textarea applies max_len; text and password inputs get no length filter.
                if (i.has("max_len")) filters = arrayOf(InputFilter.LengthFilter(i.optInt("max_len")))
            }
            field(label, input, help)
        }
        else -> View(ctx)
    }
}

/** Grey out a view and, for a group, all of its children. */
fun disable(v: View) { v.isEnabled = false; v.alpha = 0.5f; if (v is ViewGroup) for (i in 0 until v.childCount) disable(v.getChildAt(i)) }

/** The stored value of [k], or null when it is absent or JSON null. */
fun Cfg.value(k: String): Any? = if (c.has(k) && !c.isNull(k)) c.opt(k) else null

/** Add every item of one schema section in order, skipping items whose `when` clause fails and greying
 *  those whose `enabled_when` clause fails; a clause reads the stored value, else the schema default.
 *  [only] limits the pass to a subset, [changed] fires with the key on every write. */
fun Panel.configItems(section: String, only: ((JSONObject) -> Boolean)? = null, changed: ((String) -> Unit)? = null) {
    for (item in Schema.items(section)) {
        // The only filter runs before the when clause, so items it rejects are never evaluated.
        if (only != null && !only(item)) continue
        // The fallback default is looked up in this section only. A key that is stored nowhere and
        // defined in another section reads as null, which is compared as "null".
        if (!Schema.holds(item.optJSONArray("when")) { k -> cfg.value(k) ?: Schema.item(section, k)?.opt("default") }) continue
        // The read callback passes only the stored value, because item applies the default itself.
        // changed fires after put, so a listener sees the new value.
        val v = k.item(item, { key -> cfg.value(key) }, { key, x -> cfg.put(key, x); changed?.invoke(key) })
        // A failing enabled_when still adds the view, greyed out along with all of its children.
        if (!Schema.holds(item.optJSONArray("enabled_when")) { k -> cfg.value(k) ?: Schema.item(section, k)?.opt("default") }) disable(v)
        add(v)
    }
}
