/*
 * Stores the site login token and display name in private preferences and copies the token into
 * the core's translation config through applyKey. save stores the values, then starts an offline
 * sync on a background thread. logout clears local state, sends a best-effort revoke from a
 * background thread and opens the login screen. check runs at most once per process, and only a
 * 403 reply clears the session. fitInsets is a separate helper that pads the content view.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.webkit.CookieManager
import android.widget.Toast
import app.fendavel.phone.App
import app.fendavel.phone.Gtr
import app.fendavel.phone.run.Offline
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Site login session; its token doubles as the key for the local LibreTranslate-compatible server. */
object Gamefa {
    private const val PREFS = "gamefa"
    const val SITE = "https://site.example"
    /**
     * This flag is set before the request starts, so even a failed check is not repeated until the
     * process restarts.
     */
    @Volatile private var checked = false
    @Volatile var coreStatus: String? = null

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * A missing value reads as an empty string, and check treats that as having no session.
     */
    fun token(ctx: Context): String = prefs(ctx).getString("token", "") ?: ""
    fun name(ctx: Context): String = prefs(ctx).getString("name", "") ?: ""

    fun save(ctx: Context, token: String, name: String) {
        prefs(ctx).edit().putString("token", token).putString("name", name).apply()
        // The key is applied before the sync thread starts, so the core uses the new token right
        // away.
        applyKey(token)
        // Sync the offline setup in the background.
        Thread { try { Offline.sync(ctx.applicationContext) } catch (e: Exception) {} }.start()
    }

    /** Point the core's translation engine at the local offline server (LibreTranslate-compatible),
        keyed by this token. */
    fun applyKey(token: String) {
        try {
            App.core.updateConfig(JSONObject()
                .put("engine", "libre")
                .put("libre_url", Offline.URL_LOCAL)
                .put("libre_key", token)
                .put("target_lang", "fa")
                .toString())
        } catch (e: Exception) { Log.w("Gamefa", "key", e) }
    }

    /** Logout: revoke the token on the site (best effort), then clear locally and show
        the login screen. The translation key goes with the token. */
    fun logout(act: Activity) {
        // The token is captured before the preferences are cleared so the background revoke can
        // still send it.
        val tok = token(act)
        prefs(act).edit().remove("token").remove("name").remove("profile").apply()
        applyKey("")
        try { CookieManager.getInstance().removeAllCookies(null) } catch (e: Exception) {}
        // The response code and any exception are discarded, so logout finishes even when the
        // device is offline.
        Thread { try { post("$SITE/wp-json/app/v1/logout", JSONObject().put("token", tok).toString()) } catch (e: Exception) {} }.start()
        toLogin(act)
    }

    fun toLogin(act: Activity) {
        // NEW_TASK together with CLEAR_TASK removes the whole back stack, so Back cannot return to
        // a logged-in screen.
        act.startActivity(Intent(act, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        act.finish()
    }

    /** Once per process, revalidate the stored token so a remote logout can't keep working.
        Network / server errors never log anyone out — only an explicit 403 does. */
    fun check(act: Activity) {
        if (checked) return
        checked = true
        val tok = token(act)
        if (tok.isEmpty()) return
        Thread {
            // Any exception maps to 0, and like every code other than 403 it leaves the session
            // intact.
            val code = try {
                val d = URLEncoder.encode("${Build.MANUFACTURER} ${Build.MODEL}", "UTF-8")
                val c = (URL("${Gtr.url}/me?key=$tok&v=0.6.10&d=$d").openConnection() as HttpURLConnection)
                c.connectTimeout = 8000; c.readTimeout = 8000
                val r = c.responseCode; c.disconnect(); r
            } catch (e: Exception) { 0 }
            // This runs on the UI thread and removes only the token and the name.
            if (code == 403) act.runOnUiThread {
                prefs(act).edit().remove("token").remove("name").apply()
                applyKey("")
                Toast.makeText(act, "ورود شما دیگر معتبر نیست؛ دوباره وارد شوید.", Toast.LENGTH_LONG).show()
                toLogin(act)
            }
        }.start()
    }

    /**
     * Sends a JSON body and returns the HTTP status code. Connect and read timeouts are 8 s each,
     * and exceptions propagate to the caller.
     */
    private fun post(url: String, json: String): Int {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.connectTimeout = 8000; c.readTimeout = 8000
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        val r = c.responseCode; c.disconnect(); return r
    }

    /** Pad the content view by the system-bar/cutout/IME insets — API 30+ only. */
    fun fitInsets(act: Activity) {
        // WindowInsets.Type and getInsets(Int) exist only from API 30, so older devices keep the
        // default layout.
        if (Build.VERSION.SDK_INT < 30) return
        val content = act.findViewById<View>(android.R.id.content) ?: return
        content.setOnApplyWindowInsetsListener { v, insets ->
            val b = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout() or WindowInsets.Type.ime())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }
        // Forces a new dispatch so the padding applies even if insets were already delivered.
        content.requestApplyInsets()
    }

}
