/*
 * Keeps the whole config as one in-memory JSON object, reads it with fallbacks, and records
 * changed top-level keys in a dirty set. Each write schedules a save on the main looper, and a
 * burst of writes collapses into one flush 400 ms after the last. A flush sends only the dirty
 * keys as a patch to core.updateConfig on a single worker thread, then reports the outcome through
 * saved on the main thread. The active profile's areas, style and page options live as separate
 * top-level keys that are edited in place. syncProfile copies them back into the matching entry of
 * the profiles array, and useProfile copies a stored profile into them.
 */
package app.fendavel.phone.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.fendavel.phone.core.Core
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The configuration session of the overlay preview. Holds the config and
 * persists changed keys as sparse JSON patches on a worker thread. Profiles
 * keep their areas/style/pages stored until the profile is activated.
 */
class Cfg(private val core: Core) {

    /**
     * Replaced wholly by set. Objects returned by areas, style and profileOpts live inside it, so
     * mutating them changes c but is only persisted once touched names their key.
     */
    var c: JSONObject = JSONObject()
        private set

    /**
     * Holds top-level key names only, and a flush sends the whole current value of each one.
     * Repeated marks of a key collapse into one entry.
     */
    private val dirty = HashSet<String>()
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    /**
     * A single Runnable instance lets removeCallbacks cancel the save that is still pending.
     */
    private val saveNow = Runnable { flush() }

    /** Called on the main thread with whether the last save succeeded. */
    var saved: ((Boolean) -> Unit)? = null

    /**
     * Parses on the calling thread and leaves c unchanged; the result must be handed to set.
     */
    fun loadBlocking(): JSONObject = JSONObject(core.configJson())

    /**
     * Clearing dirty drops any unsent keys of the previous config, so they are never patched into
     * the new one.
     */
    fun set(json: JSONObject) { c = json; dirty.clear() }

    // ── reads ─────────────────────────────────────────────────────────────────

    fun str(k: String, def: String = ""): String = if (c.isNull(k)) def else c.optString(k, def)
    /**
     * The has and isNull check makes an explicit JSON null return def. For example, {"x":null}
     * gives def rather than false.
     */
    fun bool(k: String, def: Boolean = false): Boolean = if (c.has(k) && !c.isNull(k)) c.optBoolean(k, def) else def
    fun num(k: String, def: Double = 0.0): Double = if (c.has(k) && !c.isNull(k)) c.optDouble(k, def) else def
    fun obj(k: String): JSONObject? = c.optJSONObject(k)

    // ── writes (persisted shortly after the last change) ──────────────────────

    fun put(k: String, v: Any?, now: Boolean = false) {
        // Storing JSONObject.NULL keeps the key present, so the patch carries an explicit null for
        // it.
        c.put(k, v ?: JSONObject.NULL)
        dirty.add(k)
        save(now)
    }

    fun touched(vararg keys: String) {
        dirty.addAll(keys)
        // Editing a live profile slice also mirrors it into the stored profile, which marks
        // "profiles" dirty as well.
        if (keys.any { it in listOf("areas", "style", "profile_opts") }) syncProfile()
        save(false)
    }

    fun save(now: Boolean = false) {
        main.removeCallbacks(saveNow)
        // Calls at 0, 300 and 600 ms produce one flush at 1000 ms. A call with now set flushes at
        // once and cancels any pending save.
        if (now) flush() else main.postDelayed(saveNow, 400)
    }

    fun flush() {
        main.removeCallbacks(saveNow)
        // With nothing dirty, saved is not invoked.
        if (dirty.isEmpty()) return
        val payload = JSONObject()
        // The payload is serialized on the main thread before the handoff, so later edits to c
        // cannot leak into this request. dirty is cleared up front, so keys whose save fails are
        // not retried; saved(false) is the only signal.
        for (k in dirty) payload.put(k, c.opt(k) ?: JSONObject.NULL)
        dirty.clear()
        val json = payload.toString()
        // The single-thread executor sends patches in the order they were flushed.
        io.execute {
            val ok = try {
                core.updateConfig(json)
                true
            } catch (e: Exception) {
                Log.w("Cfg", "save failed", e)
                false
            }
            main.post { saved?.invoke(ok) }
        }
    }

    // ── profiles ──────────────────────────────────────────────────────────────

    fun builtins(): List<JSONObject> = list("builtins")
    fun profiles(): List<JSONObject> = list("profiles")
    fun allProfiles(): List<JSONObject> = builtins() + profiles()

    fun activeProfile(): JSONObject? {
        val id = str("profile")
        // An unknown or empty profile id falls back to the first builtin. The result is null only
        // when there are no builtins.
        return allProfiles().find { it.optString("id") == id } ?: builtins().firstOrNull()
    }

    fun isBuiltin(p: JSONObject?) = p != null && builtins().any { it.optString("id") == p.optString("id") }
    fun locked() = isBuiltin(activeProfile())

    /**
     * A missing or empty game yields the literal "gta6".
     */
    fun profileGame(): String = activeProfile()?.optString("game").orEmpty().ifEmpty { "gta6" }
    /**
     * An id with no matching builtin is returned unchanged as its own name.
     */
    fun gameName(g: String): String = builtins().find { it.optString("id") == g }?.optString("name") ?: g

    /** Live areas array of the ACTIVE profile payload (editing target). */
    fun areas(): JSONArray = c.optJSONArray("areas") ?: JSONArray().also { c.put("areas", it) }
    /**
     * A missing object is created and stored in c, so the returned object is always attached to
     * the config.
     */
    fun style(): JSONObject = c.optJSONObject("style") ?: JSONObject().also { c.put("style", it) }
    fun profileOpts(): JSONObject = c.optJSONObject("profile_opts") ?: JSONObject().also { c.put("profile_opts", it) }

    /** One-time: marks all map pages as shown, guarded by the
     *  gamefa_map_pages flag so the user's later choices stick. */
    fun mapPages() {
        // Once the flag is set, this returns immediately, so later toggles are not overwritten.
        if (bool("gamefa_map_pages")) return
        val more = profileOpts().optJSONObject("more") ?: JSONObject().also { profileOpts().put("more", it) }
        for (p in MAP_PAGES) { more.put(p, true); setShown("page", p, true) }
        put("gamefa_map_pages", true)
        touched("profile_opts")
    }

    /**
     * This is true only when the flag is explicitly true. A missing "more" or key means off.
     */
    fun coverLook(): Boolean = profileOpts().optJSONObject("more")?.optBoolean(COVER, false) == true
    fun setCoverLook(on: Boolean) {
        val more = profileOpts().optJSONObject("more") ?: JSONObject().also { profileOpts().put("more", it) }
        more.put(COVER, on)
        setShown("page", COVER, on)
        touched("profile_opts")
    }

    /** Defaults to on when unset. */
    fun followLook(): Boolean = profileOpts().optJSONObject("more")?.optBoolean(FOLLOW, true) != false
    fun setFollowLook(on: Boolean) {
        val more = profileOpts().optJSONObject("more") ?: JSONObject().also { profileOpts().put("more", it) }
        more.put(FOLLOW, on)
        setShown("page", FOLLOW, on)
        touched("profile_opts")
    }

    /** The resolved fx fields of one area id: schema defaults (forced on where
     *  the field's default_on lists the id) ← fx_view ← area_fx overrides. */
    fun fxOf(id: String): JSONObject {
        // The layers resolve as defaults, then fx_view, then area_fx. For a field with default
        // false and default_on ["a"], fxOf("a") starts true and fxOf("b") starts false. If
        // fx_view.b sets true and area_fx.b sets false, the result is false.
        val eff = JSONObject()
        for (f in Schema.items("fx")) {
            val def = f.optJSONArray("default_on")?.let { arr ->
                (0 until arr.length()).any { arr.optString(it) == id }
            } ?: false
            eff.put(f.optString("key"), if (def) true else f.opt("default") ?: JSONObject.NULL)
        }
        val areaFx = c.optJSONObject("area_fx")
        for (ov in listOf(c.optJSONObject("fx_view"), areaFx)) {
            val fields = ov?.optJSONObject(id) ?: continue
            // Null override values are skipped, so they cannot clear a lower layer.
            fields.keys().forEach { k -> if (!fields.isNull(k)) eff.put(k, fields.get(k)) }
        }
        // The value is clamped: 5000 becomes 2000, -10 becomes 0, and a missing value becomes 0.
        eff.put("fade_ms", eff.optInt("fade_ms", 0).coerceIn(0, 2000))
        return eff
    }

    /** Per-area override of one field of the active profile. */
    fun setFx(id: String, key: String, v: Any) {
        val areaFx = c.optJSONObject("area_fx")
            ?: JSONObject().also { c.put("area_fx", it) }
        val ov = areaFx.optJSONObject(id) ?: JSONObject()
        // JSONObject.put returns the same object, so a newly created ov is stored here.
        areaFx.put(id, ov.put(key, v))
        touched("area_fx")
    }

    /** Mirror the live config slices back into the active profile. */
    private fun syncProfile() {
        // Only entries of "profiles" are updated. Builtins sit under a separate key and never
        // receive the live slices.
        val arr = c.optJSONArray("profiles") ?: return
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            if (p.optString("id") == str("profile")) {
                // Clones stop later live edits from aliasing the stored profile.
                p.put("areas", clone(areas())).put("style", clone(style())).put("pages", clone(profileOpts()))
                dirty.add("profiles")
            }
        }
    }

    fun useProfile(id: String) {
        // Syncing first saves the outgoing profile's edits before the live slices are overwritten.
        // An unknown id returns after that sync without saving.
        syncProfile()
        val p = allProfiles().find { it.optString("id") == id } ?: return
        c.put("profile", id)
        c.put("areas", clone(p.optJSONArray("areas") ?: JSONArray()))
        c.put("style", clone(p.optJSONObject("style") ?: JSONObject()))
        c.put("profile_opts", clone(p.optJSONObject("pages") ?: JSONObject()))
        dirty.addAll(listOf("profile", "areas", "style", "profile_opts"))
        save(false)
    }

    fun copyProfile(from: JSONObject) {
        syncProfile()
        // The id is the current time in milliseconds written in base 36.
        val id = "custom-" + System.currentTimeMillis().toString(36)
        val profiles = c.optJSONArray("profiles") ?: JSONArray().also { c.put("profiles", it) }
        profiles.put(
            JSONObject()
                .put("id", id)
                .put("name", T("{name} (copy)", "name" to from.optString("name")))
                .put("game", from.optString("game"))
                .put("areas", clone(from.optJSONArray("areas") ?: JSONArray()))
                .put("style", clone(from.optJSONObject("style") ?: JSONObject()))
                .put("pages", clone(from.optJSONObject("pages") ?: JSONObject()))
                .put("timing", clone(from.optJSONObject("timing") ?: JSONObject()))
        )
        dirty.add("profiles")
        // At this point the copy is not yet active, so the sync inside useProfile touches only the
        // previous profile.
        useProfile(id) // saves too
    }

    fun deleteProfile(p: JSONObject) {
        val arr = c.optJSONArray("profiles") ?: return
        val kept = JSONArray()
        // Every entry whose id differs is kept as the same object.
        for (i in 0 until arr.length()) if (arr.getJSONObject(i).optString("id") != p.optString("id")) kept.put(arr[i])
        c.put("profiles", kept)
        dirty.add("profiles")
        val game = p.optString("game")
        // This switches to the builtin whose id equals the deleted profile's game, otherwise to
        // "gta6". useProfile changes nothing if that id is absent.
        if (builtins().any { it.optString("id") == game }) useProfile(game) else useProfile("gta6")
    }

    fun renameProfile(name: String) {
        val arr = c.optJSONArray("profiles") ?: return
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            // Only custom profiles can match. With a builtin active nothing is renamed, yet
            // "profiles" is still marked dirty and saved.
            if (p.optString("id") == str("profile")) p.put("name", name)
        }
        dirty.add("profiles")
        save(false)
    }

    /** Records which areas / pages are shown, per profile. */
    fun setShown(kind: String, id: String, on: Boolean) {
        // Builds the path shown.{profile}.{areas|pages}.{id}. Any kind other than "area" goes
        // under pages.
        val shown = c.optJSONObject("shown") ?: JSONObject().also { c.put("shown", it) }
        val prof = shown.optJSONObject(str("profile")) ?: JSONObject().also { shown.put(str("profile"), it) }
        val sub = prof.optJSONObject(if (kind == "area") "areas" else "pages") ?: JSONObject().also {
            prof.put(if (kind == "area") "areas" else "pages", it)
        }
        sub.put(id, on)
        // No save is scheduled here, so the change goes out with the next save.
        dirty.add("shown")
    }

    private fun list(k: String): List<JSONObject> {
        val arr = c.optJSONArray(k) ?: return emptyList()
        // Elements that are not objects are dropped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    companion object {
        const val COVER = "translation_cover"
        const val FOLLOW = "translation_follow"

        /**
         * Round-tripping through a string gives a deep copy.
         */
        fun clone(o: JSONObject) = JSONObject(o.toString())
        fun clone(a: JSONArray) = JSONArray(a.toString())

        /** The area's own style, or the profile style when it has none. */
        fun styleOf(a: JSONObject, profileStyle: JSONObject): JSONObject =
            a.optJSONObject("style") ?: profileStyle
    }
}
