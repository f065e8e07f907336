package app.fendavel.core

/**
 * Told each new refresh token, so it can be kept for the next start.
 */
interface XboxTokenListener {
    fun onRefreshToken(refreshToken: String)

    companion object
}
