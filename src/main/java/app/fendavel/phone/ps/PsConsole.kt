/*
 * Holds a linked console's address, nickname, MAC and link keys, converting to and from JSON
 * through core's PsLinkedConsole and deriving the wake credential from registKey.
 */
package app.fendavel.phone.ps

import app.fendavel.core.PsLinkedConsole
import app.fendavel.core.psConsoleFromJson
import app.fendavel.core.psConsoleJson
import app.fendavel.core.psCredential

// A console we are linked to: its address, nickname, MAC and the keys received when linking.
// Serialized to JSON here.
data class PsConsole(
    val host: String,
    val nickname: String,
    val mac: ByteArray,
    val registKey: ByteArray,
    val rpKey: ByteArray,
) {
    /**
     * Recomputed from registKey on every read; null makes Ps5.wakeup send nothing.
     */
    val credential: ULong? get() = psCredential(registKey)
    /**
     * Copies every field into core's PsLinkedConsole so that core owns the JSON format.
     */
    fun toJson(): String = psConsoleJson(PsLinkedConsole(host, nickname, mac, registKey, rpKey))
    companion object {
        // Null when core cannot parse s, which makes Ps5.saved return null.
        fun fromJson(s: String): PsConsole? =
            psConsoleFromJson(s)?.let {
                PsConsole(
                    it.host,
                    it.nickname,
                    it.mac,
                    it.registKey,
                    it.rpKey)
            }
    }
}
