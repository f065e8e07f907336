/*
 * The last test's app process ends before the next app starts, as on a phone: Robolectric keeps one
 * JVM and its statics, so the last app's TV page server would still hold its port. Robolectric calls
 * this before each test's app is set up (registered in META-INF/services).
 */
package app.fendavel.phone.host

import app.fendavel.phone.App
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

class ProcessEnd : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // Before the first app there is no core yet.
        runCatching { App.core.stopServer() }
    }
}
