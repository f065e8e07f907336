/*
 * Typed properties over the "prefs" SharedPreferences file. Each get reads its key, with a default
 * when the key is absent. Each set writes with apply, so later reads see the value at once while
 * the disk write runs in the background. Nothing is cached in the object, so separate Prefs
 * instances see the same values.
 */
package app.fendavel.phone

import android.content.Context
import android.content.SharedPreferences

class Prefs(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    /**
     * The elvis repeats the default only to turn getString's nullable result into a String. Every
     * string property below does the same.
     */
    var console: String;  get() = p.getString("console", "") ?: "";  set(v) { p.edit().putString("console", v).apply() }
    var game: String;     get() = p.getString("game", "gta6") ?: "gta6"; set(v) { p.edit().putString("game", v).apply() }
    var language: String; get() = p.getString("language", "ar") ?: "ar"; set(v) { p.edit().putString("language", v).apply() }
    var uiLanguage: String; get() = p.getString("ui_language", "") ?: ""; set(v) { p.edit().putString("ui_language", v).apply() }
    /**
     * dark and preview both default to true, so a fresh install starts with both on.
     */
    var dark: Boolean;    get() = p.getBoolean("dark", true); set(v) { p.edit().putBoolean("dark", v).apply() }
    var preview: Boolean; get() = p.getBoolean("preview", true); set(v) { p.edit().putBoolean("preview", v).apply() }
    /**
     * The key differs from the property name here ("mode"), and also for lastScreen ("screen").
     * Renaming a property must keep its key string, or stored values are lost.
     */
    var lastMode: String; get() = p.getString("mode", "setup") ?: "setup"; set(v) { p.edit().putString("mode", v).apply() }
    /** The last screen shown. */
    var lastScreen: String; get() = p.getString("screen", "home") ?: "home"; set(v) { p.edit().putString("screen", v).apply() }

    /**
     * These have no setter in this class and read 0 when the key was never stored.
     */
    val savedPsResolution: Int   get() = p.getInt("ps_resolution", 0)
    val savedXboxResolution: Int get() = p.getInt("xbox_resolution", 0)
    var xboxWebPlayer: Boolean; get() = p.getBoolean("xbox_web_player", false); set(v) { p.edit().putBoolean("xbox_web_player", v).apply() }

    var streamLowLatency: Boolean; get() = p.getBoolean("stream_low_latency", false); set(v) { p.edit().putBoolean("stream_low_latency", v).apply() }
    var cardDriver: String; get() = p.getString("card_driver", "auto") ?: "auto"
        set(v) { p.edit().putString("card_driver", v).apply() }
    var card4k: Boolean; get() = p.getBoolean("card_4k", false); set(v) { p.edit().putBoolean("card_4k", v).apply() }
    /**
     * cardSoundAsked starts false while cardSound starts true; they are separate keys.
     */
    var cardSoundAsked: Boolean; get() = p.getBoolean("card_sound_asked", false); set(v) { p.edit().putBoolean("card_sound_asked", v).apply() }
    var cardSound: Boolean; get() = p.getBoolean("card_sound", true); set(v) { p.edit().putBoolean("card_sound", v).apply() }
    /**
     * Reading a key with a different type than it was stored with throws ClassCastException, so a
     * key's type must not change.
     */
    var liveTextSize: Float; get() = p.getFloat("live_text_size", 30f); set(v) { p.edit().putFloat("live_text_size", v).apply() }
    var liveEnglish: Boolean; get() = p.getBoolean("live_english", true); set(v) { p.edit().putBoolean("live_english", v).apply() }
    var liveRotation: String; get() = p.getString("live_rotation", "auto") ?: "auto"; set(v) { p.edit().putString("live_rotation", v).apply() }
}
