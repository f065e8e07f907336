/*
 * Defines the account operations that XboxAccount implements over native calls: listing enrolled
 * consoles, reading the gamertag and waking a console by id.
 */
package app.fendavel.core

/**
 * A signed-in Xbox account.
 */
public interface XboxAccountInterface {

    /**
     * The consoles enrolled on this account.
     */
    public fun `consoles`(): List<XboxConsoleInfo>

    /**
     * The gamertag of the signed-in account.
     */
    public fun `gamertag`(): kotlin.String

    /**
     * Wake a console.
     */
    public fun `wake`(`consoleId`: kotlin.String)

    public companion object
}
