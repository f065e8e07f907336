package app.fendavel.phone.core

/**
 * Where the translation comes from.
 */
enum class Service(
    /** The config's `engine` value. */
    val engine: String,
    /** The config key for its API key; null when it needs none. */
    val keyName: String?,
) {
    /**
     * Needs no key, and service() falls back to it for an unknown engine value.
     */
    MEMORY("local", null),
    DEEPL("deepl", "deepl_key"),
    GOOGLE("google", "google_key"),
    CLAUDE("claude", "claude_key"),
    OPENAI("openai", "openai_key"),
}
