/*
 * Holds a two-touch limit and a helper choosing the larger-magnitude Short.
 */
@file:JvmName("ChiakiKt")

package app.fendavel.phone.ps.chiaki

private const val CONTROLLER_TOUCHES_MAX = 2

/**
 * Ties go to b, so maxAbs(-5, 5) returns 5.
 */
private fun maxAbs(a: Short, b: Short): Short = if (kotlin.math.abs(a.toInt()) > kotlin.math.abs(b.toInt())) a else b
