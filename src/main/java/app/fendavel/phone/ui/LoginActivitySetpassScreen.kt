/*
 * Calls `setpassScreen()` on its receiver when invoked. The cast throws if the target is not a
 * `LoginActivity`.
 */
package app.fendavel.phone.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoginActivitySetpassScreen(target: Any?) :
    FunctionReferenceImpl(0, target, LoginActivity::class.java, "setpassScreen", "setpassScreen()V", 0),
    () -> Any? {
    override fun invoke() {
        (this.receiver as LoginActivity).setpassScreen()
    }
}
