/*
 * The phone's home network, played by the host. Robolectric's active network gets the address a
 * phone's Wi-Fi reports in its LinkProperties, on a /24 of the documentation range (routed nowhere),
 * and the TV has its own address there. This JVM's network carries that address to the stand-in TV
 * (stubs/tv), which listens on this machine, as -Djdk.net.hosts.file carries the servers' names; the
 * rest of the /24 answers nothing. The app's TV search and pairing (TvLink) then find the TV there.
 * Used by the start and the tests.
 */
package app.fendavel.phone.host

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import app.fendavel.phone.App
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.tv.StubTv
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

object Lan {
    /** The phone's address and the TV's on the home network. */
    const val PHONE = "192.0.2.2"
    const val TV = "192.0.2.3"
    /** Where the stand-in TV listens on this machine. */
    private const val TV_HERE = "127.0.0.3"

    /** Puts the phone on the network and opens the app on the TV. */
    fun join() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setLinkProperties(cm.activeNetwork,
            LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(PHONE), 24)) })
        StubTv.start(TV_HERE)
        ProxySelector.getDefault().let { if (it !is Route) ProxySelector.setDefault(Route(it)) }
        App.core.startServer() // App.onCreate starts it on a thread of its own: up by now on a phone
    }

    /** The TV's address goes to the stand-in TV; everything else as before. */
    private class Route(val rest: ProxySelector) : ProxySelector() {
        override fun select(uri: URI): List<Proxy> =
            if (uri.host == TV) listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(TV_HERE, StubTv.PORT))) else rest.select(uri)

        override fun connectFailed(uri: URI?, sa: SocketAddress?, e: IOException?) = rest.connectFailed(uri, sa, e)
    }
}
