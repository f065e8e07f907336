/*
 * Names the five outcomes a pairing attempt can end with.
 */
package app.fendavel.phone.core

enum class PairResult { OK, WRONG_CODE, NEW_CODE, UNREACHABLE, NOT_SHARING }
