/*
 * Holds a linked console's host, nickname, MAC bytes and two key byte arrays, all mutable.
 */
package app.fendavel.core

public data class PsLinkedConsole
constructor(
    public var `host`: String, 
    public var `nickname`: String, 
    public var `mac`: ByteArray, 
    public var `registKey`: ByteArray, 
    public var `rpKey`: ByteArray
    ) {
    public companion object
}
