package app.fendavel.phone.ps.chiaki

/** Everything the native connect needs. */
data class ConnectInfo(
    val ps5: Boolean, val host: String, val registKey: ByteArray, val morning: ByteArray,
    val videoProfile: ConnectVideoProfile
)
