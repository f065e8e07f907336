/*
 * Below API 29, makes Conscrypt the highest-priority security provider and the default socket
 * factory for HttpsURLConnection, recording the outcome in state. start should run early, since
 * connections created before the call keep the old factory.
 */
package app.fendavel.phone

import android.os.Build
import android.util.Log
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import org.conscrypt.Conscrypt

/** Below Android 10, installs Conscrypt as the first security provider and as the default
 *  HTTPS socket factory; [state] tells which TLS engine is in use or why it failed. **/
object Tls {

    /**
     * This stays "system" on API 29 and up, or until start runs. It becomes "own" on success or
     * "failed: " plus the error.
     */
    @Volatile var state: String = "system"
        private set

    fun start() {
        if (Build.VERSION.SDK_INT >= 29) return      // Android 10 and newer keep the system engine
        state = try {
            val conscrypt = Conscrypt.newProvider()
            Security.insertProviderAt(conscrypt, 1)   // highest priority
            val ctx = SSLContext.getInstance("TLS", conscrypt)
            ctx.init(null, null, null)                // default key and trust managers
            // This affects HttpsURLConnection instances created afterwards, including Gtr's probes
            // of https addresses.
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
            "own"
        } catch (t: Throwable) {
            // Throwable is caught, so errors as well as exceptions end here. The system engine
            // then stays in use.
            Log.w("Tls", "the app's own TLS", t)
            "failed: $t"
        }
    }
}
