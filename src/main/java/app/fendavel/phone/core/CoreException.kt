package app.fendavel.phone.core

/** The engine refusing loudly ([message] is what it said). */
class CoreException(message: String) : Exception(message)
