/*
 * Singleton object with no members, usable as a unique marker value.
 */
package app.fendavel.core

object NoHandle
