package app.fendavel.phone.core

/** A game the engine can read, by its id and the name shown for it. */
data class Game(val id: String, val name: String)
