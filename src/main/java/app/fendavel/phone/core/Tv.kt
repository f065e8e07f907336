/*
 * Value record for one TV reached over the local network.
 */
package app.fendavel.phone.core

/**
 * Unless given, online stays null and on stays true.
 */
data class Tv(val id: String, val name: String, val address: String, val online: Boolean? = null, val on: Boolean = true)
