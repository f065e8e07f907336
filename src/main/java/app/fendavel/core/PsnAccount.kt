/*
 * Pairs an account's accountId with its onlineId, both mutable strings.
 */
package app.fendavel.core

public data class PsnAccount
constructor(
    public var `accountId`: String, 
    public var `onlineId`: String
    ) {
    public companion object
}
