/*
 * Sets up the process once: onCreate starts the services, builds the shared Core, hands it saved
 * stream resolutions and writes the app's defaults before starting background work. gamefaDefaults
 * writes the engine and language settings on every start, and uses flags in the "gamefa"
 * preferences so its other steps run only once. areasOn and subtitlesOnly read the full config
 * from core.configJson(), change the area rows and the "shown" map in place, then send back only
 * "shown", "profiles" and "areas". The config helpers need core to be built first.
 */
package app.fendavel.phone

import android.app.Application
import android.util.Log
import app.fendavel.phone.core.Core
import app.fendavel.phone.core.Cores
import app.fendavel.phone.core.GameAreas
import app.fendavel.phone.ps.chiaki.Chiaki
import app.fendavel.phone.read.MlKitRecognizer
import app.fendavel.phone.read.Reader
import app.fendavel.phone.read.StreamStats
import app.fendavel.phone.run.Offline
import app.fendavel.phone.run.Storage
import app.fendavel.phone.ui.Gamefa
import app.fendavel.phone.ui.Reports
import app.fendavel.phone.ui.gameAudioOn
import org.json.JSONArray
import org.json.JSONObject

/**
 * The process-wide entry point: builds the shared [core], seeds Gamefa's defaults
 * and starts the background services.
 */
class App : Application() {
    companion object {
        /** The core built in [onCreate]. */
        lateinit var core: Core
            /**
             * Only App can assign it; reading it before onCreate runs throws.
             */
            private set

        /** The live screen-reading session; null when none is set. */
        @Volatile
        var reader: Reader? = null

        /** The PlayStation player's stream numbers; null when none are set. */
        @Volatile
        var streamStats: StreamStats? = null
    }

    override fun onCreate() {
        super.onCreate()
        Tls.start()
        Gtr.start()
        // The "test_server" flag is read from the "gamefa" preferences and defaults to false.
        Gtr.useTest(
            getSharedPreferences("gamefa", MODE_PRIVATE).getBoolean("test_server", false),
        )
        Chiaki.soundOn = gameAudioOn(this)
        // Installed before the Core is built.
        Reports.install(this)
        // Built with ML Kit as its on-device recognizer.
        App.core = Cores.create(this, MlKitRecognizer())
        // Carries the saved stream resolutions over to the core.
        try {
            // Inside apply, savedPsResolution and savedXboxResolution are read from this Prefs; a
            // failure is only logged and startup goes on.
            Prefs(this).apply {
                App.core.adoptStreamResolutions(savedPsResolution, savedXboxResolution)
            }
        } catch (e: Exception) {
            Log.w("App", "stream resolutions", e)
        }
        // Runs after core is assigned, because it calls core.updateConfig and core.configJson.
        gamefaDefaults()
        Reports.onStart(this)
        Offline.start(this)
        // Storage trimming runs off the main thread so it doesn't hold the UI startup.
        Thread { Storage.trim(this) }.start()
        // Starts the TV page's server off the main thread.
        Thread {
            try {
                core.startServer()
            } catch (e: Exception) {
                Log.w("App", "the TV page couldn't start", e)
            }
        }.start()
    }

    /**
     * Gamefa's own defaults: the libre engine on the offline server, with Persian
     * as the target and interface language.
     */
    private fun gamefaDefaults() {
        // This store holds the one-shot flags "defaults", "lite_areas2" and "objectives_on".
        val seeded = getSharedPreferences("gamefa", MODE_PRIVATE)

        // Engine and languages are written on every start; the rest runs once per flag.
        try {
            val config = JSONObject()
                .put("engine", "libre")
                .put("libre_url", Offline.URL_LOCAL)
                .put("target_lang", "fa")
                .put("libre_key", Gamefa.token(this))
                .put("ui_lang", "fa")
            Prefs(this).uiLanguage = "fa"
            // The preview is off by default; one shot, so turning it on again sticks.
            if (seeded.getInt("defaults", 0) < 1) {
                Prefs(this).preview = false
            }
            core.updateConfig(config.toString())
            Prefs(this).language = "fa"
            // This is written on every start; the value 1 is what stops the preview step above
            // from running again.
            seeded.edit().putInt("defaults", 1).apply()

            // "lite_areas" is forced to true only while "lite_areas2" is unset, so a later change
            // to "lite_areas" is not overwritten.
            if (!seeded.getBoolean("lite_areas2", false)) {
                seeded.edit()
                    .putBoolean("lite_areas", true)
                    .putBoolean("lite_areas2", true)
                    .apply()
            }
            // Turns the objectives areas on once.
            if (!seeded.getBoolean("objectives_on", false)) {
                // The flag is written only after areasOn returns; if areasOn throws, the flag
                // stays unset and the step runs again next start.
                areasOn(setOf("instructions", "mission_card"))
                seeded.edit().putBoolean("objectives_on", true).apply()
            }
        } catch (e: Exception) {
            // Any failure skips every step after it for this start.
            Log.w("App", "gamefa defaults", e)
        }
    }

    /**
     * Turns every known area but the subtitles off: in GTA 6's `shown` entries,
     * in every profile and in the top-level areas.
     */
    private fun subtitlesOnly() {
        val config = JSONObject(core.configJson())
        // These are the built-in and profile entries whose "areas" lists supply area ids.
        val games = subtitlesObjs(config.optJSONArray("builtins")) +
                subtitlesObjs(config.optJSONArray("profiles"))
        // Every area id the games, the game list and the config name.
        val ids = buildSet {
            games.forEach { g ->
                subtitlesObjs(g.optJSONArray("areas")).forEach { add(it.optString("id")) }
            }
            addAll(GameAreas.GAME)
            subtitlesObjs(config.optJSONArray("areas")).forEach { add(it.optString("id")) }
        }.filter { it.isNotEmpty() && it != "subtitles" }.toSet()
        val shown = config.optJSONObject("shown") ?: JSONObject()
        for (f in subtitlesObjs(config.optJSONArray("builtins")) +
            subtitlesObjs(config.optJSONArray("profiles"))) {
            // An entry counts when its id or its game is "gta6", and its own id keys "shown": a
            // profile with id "p1" and game "gta6" is written under shown["p1"].
            if (f.optString("id") != "gta6" && f.optString("game") != "gta6") continue
            val gid = f.optString("id")
            // Missing levels are created and attached, so the puts below land inside shown; for
            // example an empty shown becomes {"gta6":{"areas":{"hud":false}}} when the ids hold
            // "hud".
            val sg = shown.optJSONObject(gid) ?: JSONObject().also { shown.put(gid, it) }
            val su = sg.optJSONObject("areas") ?: JSONObject().also { sg.put("areas", it) }
            ids.forEach { su.put(it, false) }
        }
        // Every profile's, active or not.
        val profiles = config.optJSONArray("profiles") ?: JSONArray()
        // The rows are the objects held inside profiles, so marking them disabled changes the
        // array that is sent back.
        subtitlesObjs(profiles).forEach { disableIn(ids, it.optJSONArray("areas")) }
        val areas = config.optJSONArray("areas") ?: JSONArray()
        disableIn(ids, areas)
        core.updateConfig(JSONObject()
            .put("shown", shown).put("profiles", profiles).put("areas", areas)
            .toString())
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun subtitlesObjs(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    private fun disableIn(ids: Set<String>, arr: JSONArray?) {
        subtitlesObjs(arr).forEach { row -> if (row.optString("id") in ids) row.put("enabled", false) }
    }

    /** Turns the given GTA 6 areas on in `shown`, in GTA 6 profiles and, for a GTA 6 profile, in the top-level areas. */
    private fun areasOn(ids: Set<String>) {
        val c = JSONObject(core.configJson())
        val shown = c.optJSONObject("shown") ?: JSONObject()
        for (f in areasObjs(c.optJSONArray("builtins")) +
            areasObjs(c.optJSONArray("profiles"))) {
            if (f.optString("id") != "gta6" && f.optString("game") != "gta6") continue
            val gid = f.optString("id")
            val sg = shown.optJSONObject(gid) ?: org.json.JSONObject().also { shown.put(gid, it) }
            val su = sg.optJSONObject("areas") ?: org.json.JSONObject().also { sg.put("areas", it) }
            ids.forEach { su.put(it, true) }
        }
        val profiles = c.optJSONArray("profiles") ?: JSONArray()
        // Here profiles match by their "game" field only, unlike the "shown" loop above, which
        // also accepts an id of "gta6".
        profiles.let { p ->
            areasObjs(p).filter { it.optString("game") == "gta6" }
                .forEach { enableIn(ids, it.optJSONArray("areas")) }
        }
        val areas = c.optJSONArray("areas") ?: JSONArray()
        // The top-level areas are turned on only when the active profile's id is "gta6" or
        // activeProfileIsGta finds it is a profile with game "gta6".
        if (c.optString("profile") == "gta6" || activeProfileIsGta(c)) {
            enableIn(ids, areas)
        }
        core.updateConfig(org.json.JSONObject().put("shown", shown)
            .put("profiles", profiles).put("areas", areas).toString())
    }

    private fun enableIn(ids: Set<String>, arr: JSONArray?) {
        areasObjs(arr).forEach { row -> if (row.optString("id") in ids) row.put("enabled", true) }
    }

    /** Whether the active profile is one made for GTA 6. */
    private fun activeProfileIsGta(c: JSONObject): Boolean {
        val a = c.optString("profile")
        val list = c.optJSONArray("profiles") ?: return false
        for (i in 0 until list.length()) {
            val f = list.optJSONObject(i) ?: continue
            // A profile matches only when its id equals the active "profile" value and its game is
            // "gta6"; a missing profiles array gives false.
            if (f.optString("id") == a && f.optString("game") == "gta6") return true
        }
        return false
    }

    /**
     * Same as subtitlesObjs: null gives an empty list, and entries that are not objects are
     * skipped.
     */
    private fun areasObjs(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

}
