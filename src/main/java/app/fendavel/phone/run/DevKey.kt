/*
 * This phone's own key for the map server. An RSA key pair is made on first use and kept in the
 * app's private preferences; the device id is the public key itself (X.509, URL-safe Base64), so
 * the server can wrap the map key for this phone alone, and unwrap opens such a wrapped key with
 * the private half. idNow loads the pair; forget drops it once the server calls the id stale, and
 * the next idNow makes a new one. problem keeps why the last load or creation failed.
 */
package app.fendavel.phone.run

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher

/** The device key that map requests carry and that the map key is wrapped for. */
object DevKey {
    private const val B64 = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    /** Why the key could not be loaded or made; empty when it could. */
    @Volatile var problem = ""
        private set

    @Volatile private var id: String? = null
    @Volatile private var priv: PrivateKey? = null

    /** The device id, making the key pair on first use; null without a token or when the key failed. */
    @Synchronized
    fun idNow(ctx: Context, token: String): String? {
        if (token.isEmpty()) return null
        id?.let { return it }
        val pre = ctx.getSharedPreferences("devkey", Context.MODE_PRIVATE)
        return try {
            var pub = pre.getString("pub", null)
            var key = pre.getString("priv", null)
            if (pub == null || key == null) {
                val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
                pub = Base64.encodeToString(kp.public.encoded, B64)
                key = Base64.encodeToString(kp.private.encoded, B64)
                pre.edit().putString("pub", pub).putString("priv", key).commit()
            }
            priv = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(key, B64)))
            problem = ""
            pub.also { id = it }
        } catch (e: Exception) {
            problem = "${e.javaClass.simpleName}: ${e.message}"
            null
        }
    }

    /** The status a map request answers when [idNow] gave no id: 500 when the key failed, else 401 (no token). */
    fun mapCode(): Int = if (problem.isNotEmpty()) 500 else 401

    /** Drops the key pair; the next [idNow] makes a new one and so a new id. */
    @Synchronized
    fun forget(ctx: Context) {
        ctx.getSharedPreferences("devkey", Context.MODE_PRIVATE).edit().clear().commit()
        id = null; priv = null
    }

    /** Opens a key the server wrapped for this phone (RSA-OAEP); throws while no pair is loaded. */
    fun unwrap(wrapped: ByteArray): ByteArray = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").run {
        init(Cipher.DECRYPT_MODE, priv ?: throw IllegalStateException("no device key loaded"))
        doFinal(wrapped)
    }
}
