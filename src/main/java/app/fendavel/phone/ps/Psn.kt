/*
 * Wraps the core's sign-in functions (the login address, the redirect check and the
 * code-to-account exchange) and adds a local conversion from a numeric user id to an account id.
 */
package app.fendavel.phone.ps

import app.fendavel.core.CoreException
import app.fendavel.core.psnAccount
import app.fendavel.core.psnIsRedirect
import app.fendavel.core.psnLoginUrl
import java.io.IOException
import java.util.Base64

/** PlayStation Network sign-in helpers, backed by the core. */
object Psn {

    /** Where the sign-in starts. */
    val loginUrl: String get() = psnLoginUrl()

    /** Is this the address the sign-in ends on? */
    fun isRedirect(url: String): Boolean = psnIsRedirect(url)

    /** The account id behind a sign-in code; a core failure becomes an [IOException] with its reason. */
    @Throws(IOException::class)
    fun accountId(code: String): String = try {
        psnAccount(code).accountId
    } catch (e: CoreException) {
        // Only a Failed exception carries a reason; any other core error is described by its own
        // text.
        throw IOException((e as? CoreException.Failed)?.reason ?: e.toString())
    }

    /**
     * The account id for a numeric user id: the id's eight bytes, least significant first,
     * in Base64.
     */
    fun accountIdOf(userId: String): String {
        // Surrounding blanks are trimmed, and a negative, non-numeric or too-large id throws
        // NumberFormatException. For example, "1" gives the byte 01 followed by seven zeros, which
        // encodes as AQAAAAAAAAA=.
        var id = userId.trim().toULong()
        val le = ByteArray(8)
        for (i in 0 until 8) { le[i] = (id and 0xFFu).toByte(); id = id shr 8 }
        return Base64.getEncoder().encodeToString(le)
    }
}
