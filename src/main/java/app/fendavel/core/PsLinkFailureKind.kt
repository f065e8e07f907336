/*
 * Lists five kinds of link failure; the empty companion object lets extension functions attach to
 * the type.
 */
package app.fendavel.core

public enum class PsLinkFailureKind {
    WRONG_PIN,
    ACCOUNT,
    SCREEN_CLOSED,
    NOT_FOUND,
    OTHER;

    public companion object
}
