/*
 * Declares a singleton object in the core package with no members.
 */
package app.fendavel.core

object UniffiWithHandle {}
