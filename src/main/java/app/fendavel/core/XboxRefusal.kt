package app.fendavel.core

/**
 * Why the console refused a stream.
 */
enum class XboxRefusal {
    REMOTE_FEATURES_OFF,
    NOT_REGISTERED,
    STREAMING_STOPPED,
    OTHER;
    companion object
}
