package app.fendavel.core

/**
 * One answer while waiting for a device-code sign-in.
 */
sealed class XboxPoll {
    object Pending : XboxPoll()

    // Polling too fast: wait longer between polls.
    object SlowDown : XboxPoll()

    data class Done(val refreshToken: String) : XboxPoll()

    data class Failed(val reason: String) : XboxPoll()

    companion object
}
