package app.fendavel.phone.ps.chiaki

/** Everything the native connect needs. */
data class ConnectInfo(
    val ps5: Boolean, val host: String, val registKey: ByteArray, val morning: ByteArray,
    val videoProfile: ConnectVideoProfile, val videoDecoder: Int /* 0 hardware, 1 software */, val lowLatency: Boolean, val fastRecovery: Boolean
)
