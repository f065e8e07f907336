package app.fendavel.core

/**
 * A game the engine has a profile for. Only id and name are known to the app; their order on the
 * wire is taken as declared here.
 */
data class Game(
    var id: String,
    var name: String
) {
    companion object
}
