@file:JvmName("UvcNativeKt")

package app.fendavel.phone.card

/** Zero or a small negative error code means the open failed; anything else
 *  is a handle. */
fun uvcOpenFailed(h: Long): Boolean = h in -255L until 1L
