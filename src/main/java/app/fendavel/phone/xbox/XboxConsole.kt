/*
 * Represents one Xbox console's identity and power state, built from a core XboxConsoleInfo or
 * restored from the private "xbox" preferences that save writes. Only id, name and type are
 * stored, so a restored console has an empty power state and reads as not asleep.
 */
package app.fendavel.phone.xbox

import android.content.Context

import app.fendavel.core.XboxConsoleInfo

data class XboxConsole(val serverId: String, val name: String, val type: String, val powerState: String) {
    /** Asleep: in connected standby or off. */
    val asleep get() = powerState.equals("ConnectedStandby", true) || powerState.equals("Off", true)

    companion object {
        fun of(c: XboxConsoleInfo) = XboxConsole(c.id, c.name, c.kind, c.power)

        fun saved(ctx: Context): XboxConsole? {
            val p = ctx.getSharedPreferences("xbox", Context.MODE_PRIVATE)
            // Nothing is restored without a stored id, even when a name or type was saved.
            val id = p.getString("console_id", null) ?: return null
            return XboxConsole(id, p.getString("console_name", "") ?: "", p.getString("console_type", "") ?: "", "")
        }

        fun save(ctx: Context, c: XboxConsole) = ctx.getSharedPreferences("xbox", Context.MODE_PRIVATE).edit()
            .putString("console_id", c.serverId).putString("console_name", c.name)
            .putString("console_type", c.type).apply()
    }
}
