/*
 * Exception type that carries only a message string and no other fields.
 */
package app.fendavel.core

class InternalException(message: String) : kotlin.Exception(message)
